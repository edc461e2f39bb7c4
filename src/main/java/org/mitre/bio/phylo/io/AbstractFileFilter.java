package org.mitre.bio.phylo.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the tree file dialogs. It accepts folders, so the dialog can
 * browse, and files whose names end in one of the given extensions.
 */
public abstract class AbstractFileFilter extends FileFilter
{
    private String[] fExtensions;
    private String fDescription;

    /**
     * @param extensions file name endings to accept, such as ".nwk"
     * @param description text the dialog shows for this filter
     */
    public AbstractFileFilter( String[] extensions, String description )
    {
        fExtensions = extensions;
        fDescription = description;
    }

    public boolean accept( File f )
    {
        // Folders are accepted so the dialog can browse into them.
        if ( f.isDirectory() ) return true;
        for ( int i = 0; i < fExtensions.length; i++ ) {
            // The match is case-sensitive and includes the dot, so "TREE.NWK" does not pass
            // ".nwk".
            if ( f.getName().endsWith( fExtensions[i] ) ) return true;
        }
        return false;
    }

    public String getDescription()
    {
        return fDescription;
    }
}
