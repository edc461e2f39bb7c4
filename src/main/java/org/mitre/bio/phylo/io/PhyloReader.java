/*
 * Contract for tree file formats: each implementation parses a buffered character stream into a
 * Forest and supplies the file filter that dialogs offer for it.
 */
package org.mitre.bio.phylo.io;

import java.io.BufferedReader;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;

public interface PhyloReader
{
    public final static String DEFAULT = "PhyloReader";

    public Forest read( BufferedReader reader ) throws IOException,
                                                       TreeParseException;

    public FileFilter getFileFilter();

}
