/*
 * Swing dialogs that move phylogenetic trees between files and DOM forests. A static registry of
 * readers and importers, filled once when the class loads, supplies the file filters offered by
 * the open and import dialogs. After the user approves, the chosen filter is mapped back to its
 * reader, each selected file is parsed into a Forest, and the file and its name are stored in the
 * forest's owner document user data. Saving writes a DOM document as XML, and export only returns
 * the chosen file. The last open directory is shared by every instance.
 */
package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.io.PhyloReader;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Extends JFrame so each dialog has a parent component to centre on; export also changes this
 * frame's title.
 */
public class TreeFileChooser extends JFrame {

    private static final long serialVersionUID = 1L;
    protected JFileChooser openChooser;
    protected JFileChooser saveChooser;
    protected JFileChooser saveAsChooser;
    /**
     * Static, so every instance shares the same readers; list order sets both the order of filters
     * in the open dialog and the order of the lookup after approval.
     */
    private static LinkedList<PhyloReader> fileReaders = new LinkedList<PhyloReader>();
    /**
     * Formats for the import dialog, filled by loadPhyloImporters and shared by every instance.
     */
    private static LinkedList<PhyloImporter> fileImporters = new LinkedList<PhyloImporter>();
    /**
     * Static, so a directory stored through one instance is where every later open dialog starts;
     * while null, JFileChooser starts in its default directory.
     */
    private static String lastOpenedDirectory = null;

    static {
        // Runs once at class load, before any instance exists, so both lists are filled by the
        // time a dialog is built.
        loadPhyloReaders();
        loadPhyloImporters();
    }

    /** Creates a new instance of TreeFileChooser */
    public TreeFileChooser() {
    }

    /** Remembers the directory used for the next open dialog. */
    public void saveOpenDirectory(String dir) {

        lastOpenedDirectory = dir;

    }

    /**
     * Returns null until an open dialog is approved with a file whose parent is a directory, or a
     * caller stores a directory.
     */
    public String getOpenDirectory() {

        return lastOpenedDirectory;

    }

    /**
     * Writes the document as indented XML (line width 65, indent 2) to the chosen file. Cancel
     * does nothing. Write and DOM errors are printed to standard error and shown in an error
     * dialog.
     */
    public void saveTreeFile(Document toSave) {

        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        // Without the accept-all filter the PhyloXML filter is the only choice, but a typed file
        // name is used as is and no extension is added.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new PhyloXMLReader().getFileFilter());

        int option = chooser.showSaveDialog(this);

        if (option == JFileChooser.APPROVE_OPTION) {
            try {
                OutputFormat format = new OutputFormat(toSave);
                format.setLineWidth(65);
                format.setIndenting(true);
                format.setIndent(2);

                File selectedFile = chooser.getSelectedFile();
                // try-with-resources closes the writer, flushing its buffer, even when
                // serialization throws; the catch below then reports the failure.
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(selectedFile))) {
                    XMLSerializer serializer = new XMLSerializer(bw, format);
                    serializer.serialize(toSave);
                }
            } catch (IOException | DOMException ex) {
                System.err.println(ex);
                JOptionPane.showMessageDialog(null, "While saving the file '" + chooser.getSelectedFile().getName()
                        + "' got this error\n '" + ex.getMessage() + "'!", "Error", JOptionPane.ERROR_MESSAGE);
            }

        }

    }

    // ------------------------------------------------------------------------
    // TreeFileChooser - EXPORT
    // ------------------------------------------------------------------------

    public File exportTreeFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(false);

        // Only Newick is offered; nothing is written here, and the caller receives the file to
        // write itself.
        chooser.addChoosableFileFilter(new NewickReader().getFileFilter());

        // The new title stays on the frame after the dialog closes.
        setTitle("Export");

        int option = chooser.showDialog(this, "Export");

        if (option == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }

        // null means the dialog was cancelled or closed with an error.
        return null;
    }

    // ------------------------------------------------------------------------
    // TreeFileChooser - OPEN
    // ------------------------------------------------------------------------

    public LinkedList<Forest> openTreeFile() {
        // Returned as is on cancel, so callers get an empty list for cancel, but null when there
        // are no readers or the filter is not recognised.
        LinkedList<Forest> forestList = new LinkedList<Forest>();

        JFileChooser chooser = new JFileChooser(getOpenDirectory());
        chooser.setMultiSelectionEnabled(true);

        // Checked after the chooser is built but before it is shown, so with no readers no dialog
        // appears.
        if (fileReaders.isEmpty()) {
            return null;
        } else
            chooser.setAcceptAllFileFilterUsed(false);

        PhyloReader phyloReader;
        Iterator<PhyloReader> readerIterator = fileReaders.iterator();
        while (readerIterator.hasNext()) {
            phyloReader = readerIterator.next();
            // Filters are added in list order, and each one added becomes the chooser's current
            // filter, so the last reader's filter is selected first.
            chooser.addChoosableFileFilter(phyloReader.getFileFilter());
        }

        int option = chooser.showOpenDialog(this);

        if (option == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = chooser.getSelectedFiles();
            FileFilter selectedFileFilter = chooser.getFileFilter();

            // With /data/a.nwk and /data/b.nwk selected, /data is stored; only the first file's
            // parent is used, and a file with no parent path stores nothing.
            if (selectedFiles.length > 0) {
                File dir = selectedFiles[0].getParentFile();
                if (dir != null && dir.isDirectory()) {
                    saveOpenDirectory(dir.getPath());
                }
            }

            readerIterator = fileReaders.iterator();
            phyloReader = null;

            while (readerIterator.hasNext()) {
                PhyloReader candidate = readerIterator.next();
                // Matching is by reference, so it succeeds only if getFileFilter returns the same
                // object that was added to the chooser above.
                if (selectedFileFilter == candidate.getFileFilter()) {
                    phyloReader = candidate;
                    break;
                }
            }

            if (phyloReader == null) {
                System.err.println("TreeFileChooser: Unknown FileFilter Class");
                JOptionPane.showMessageDialog(null, "Unknown File Type!", "Error", JOptionPane.ERROR_MESSAGE);

                return null;
            }

            BufferedReader reader;
            Forest forest;
            DocumentImpl doc;
            HashMap userData;

            // Each file is handled on its own: an open or parse failure shows a dialog and moves
            // on, so the list holds only the files that parsed.
            for (int index = 0; index < selectedFiles.length; index++) {
                try {
                    reader = new BufferedReader(new FileReader(selectedFiles[index]));
                } catch (FileNotFoundException e) {
                    JOptionPane.showMessageDialog(null, "Unable to open file '" + selectedFiles[index].getName() + "'!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                // The resource closes the reader whatever the outcome of parsing.
                try (BufferedReader in = reader) {
                    forest = phyloReader.read(in);
                    // A null forest skips the file without any message.
                    if (forest == null)
                        continue;

                    // Precondition: the forest's owner document must be a Xerces DocumentImpl,
                    // whose single user data object is used here as a HashMap.
                    doc = (DocumentImpl)forest.getOwnerDocument();
                    userData = (HashMap)doc.getUserData();
                    // Created on first use; an existing map keeps its other entries, and only the
                    // two keys below are overwritten.
                    if (userData == null) {
                        userData = new HashMap();
                        doc.setUserData(userData);
                    }
                    // Records the File and its bare name so later code can tell which file the
                    // forest came from.
                    userData.put("file", selectedFiles[index]);
                    userData.put("file_name", selectedFiles[index].getName());
                    forestList.add(forest);
                    System.out.println("Adding '" + selectedFiles[index] + "' Forest!");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    JOptionPane.showMessageDialog(null, "While opening the file '" + selectedFiles[index].getName()
                            + "' got this error\n '" + ioe.getMessage() + "'!", "Error", JOptionPane.ERROR_MESSAGE);
                } catch (TreeParseException tpe) {
                    tpe.printStackTrace();
                    JOptionPane.showMessageDialog(null, "While parsing the file '" + selectedFiles[index].getName()
                            + "' got this error\n'" + tpe.getMessage() + "'!", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            return forestList;
        }

        return forestList;
    }

    // ------------------------------------------------------------------------
    // TreeFileChooser - IMPORT
    // ------------------------------------------------------------------------

    public LinkedList<Forest> importTreeFile() {
        LinkedList<Forest> forestList = new LinkedList<Forest>();

        // Unlike openTreeFile, this starts in the chooser's default directory and never updates
        // the stored open directory.
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);

        // As with open, no dialog is shown when nothing is registered, and null is returned.
        if (fileImporters.isEmpty()) {
            return null;
        } else
            chooser.setAcceptAllFileFilterUsed(false);

        PhyloImporter phyloImporter;
        Iterator<PhyloImporter> importerIterator = fileImporters.iterator();
        while (importerIterator.hasNext()) {
            phyloImporter = importerIterator.next();
            chooser.addChoosableFileFilter(phyloImporter.getFileFilter());
        }

        int option = chooser.showDialog(this, "Import");

        if (option == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = chooser.getSelectedFiles();
            FileFilter selectedFileFilter = chooser.getFileFilter();

            importerIterator = fileImporters.iterator();
            phyloImporter = null;

            while (importerIterator.hasNext()) {
                PhyloImporter candidate = importerIterator.next();
                // The same reference match as in openTreeFile, against the importer list.
                if (selectedFileFilter == candidate.getFileFilter()) {
                    phyloImporter = candidate;
                    break;
                }
            }

            if (phyloImporter == null) {
                System.err.println("TreeFileChooser.importTreeFiles: Unknown FileFilter Class");
                JOptionPane.showMessageDialog(null, "Unknown File Type!", "Error", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            BufferedReader reader;
            Forest forest;
            DocumentImpl doc;
            HashMap userData;

            // Same per-file flow as openTreeFile: a failure skips only that file, and the rest are
            // still read.
            for (int index = 0; index < selectedFiles.length; index++) {
                try {
                    reader = new BufferedReader(new FileReader(selectedFiles[index]));
                } catch (FileNotFoundException e) {
                    JOptionPane.showMessageDialog(null, "Unable to open file '" + selectedFiles[index].getName() + "'!", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    continue;
                }

                try (BufferedReader in = reader) {
                    forest = phyloImporter.read(in);
                    if (forest == null)
                        continue;

                    // The same owner-document precondition and user data keys as openTreeFile, so
                    // opened and imported forests look the same to callers.
                    doc = (DocumentImpl)forest.getOwnerDocument();
                    userData = (HashMap)doc.getUserData();
                    if (userData == null) {
                        userData = new HashMap();
                        doc.setUserData(userData);
                    }
                    userData.put("file", selectedFiles[index]);
                    userData.put("file_name", selectedFiles[index].getName());
                    forestList.add(forest);
                    System.out.println("Adding '" + selectedFiles[index] + "' Forest!");
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    JOptionPane.showMessageDialog(null, "While opening the file '" + selectedFiles[index].getName()
                            + "' got this error\n '" + ioe.getMessage() + "'!", "Error", JOptionPane.ERROR_MESSAGE);
                } catch (TreeParseException tpe) {
                    tpe.printStackTrace();
                    JOptionPane.showMessageDialog(null, "While parsing the file '" + selectedFiles[index].getName()
                            + "' got this error\n'" + tpe.getMessage() + "'!", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            return forestList;
        }

        return forestList;
    }

    // ------------------------------------------------------------------------
    // TreeFileChooser - LOAD-PHYLO-READERS
    // ------------------------------------------------------------------------

    private static void loadPhyloReaders() {

        // Clearing first means running this again does not add a second copy of each reader.
        fileReaders.clear();

        fileReaders.add(new NewickReader());
        // Newick is added before PhyloXML, so its filter comes first in the open dialog's list.
        fileReaders.add(new PhyloXMLReader());

    }

    // ------------------------------------------------------------------------
    // TreeFileChooser - LOAD-PHYLO-IMPORTERS
    // ------------------------------------------------------------------------

    private static void loadPhyloImporters() {

        fileImporters.clear();

        // One importer is registered, so the import dialog offers a single filter.
        fileImporters.add(new NexusImporter());

    }

}
