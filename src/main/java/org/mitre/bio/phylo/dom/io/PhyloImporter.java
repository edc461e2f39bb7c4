package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;

/**
 * A simple interface for reading foreign
 * data into the phyloxml format.
 */
public interface PhyloImporter {
	/**
	 * Identifier string for this importer kind. Nothing in this interface reads it.
	 */
	public static final String DEFAULT = "PhyloImporter";
	
    /**
     * Parse file and return a new Forest object
     * @param reader a reader object wrapping the input
     * @return a new Forest object
     * @throws IOException
     * @throws TreeParseException if the reader cannot parse the file
     */
    public Forest read(BufferedReader reader) throws IOException, TreeParseException;
    
    /**
     * Filter a file chooser can use to list the files this importer handles.
     */
    public FileFilter getFileFilter();
}
