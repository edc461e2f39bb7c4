/*
 * Drives TreeFileChooser's open, import, save and export dialogs end to end, queuing an answer for
 * each Swing file chooser through Dialogs before the call that shows it. Fixture files are written
 * into a per-test temporary directory, and results are compared by printing every tree of a forest
 * as Newick text. Open and import must return one forest whose document user data names the chosen
 * file. Cancelling gives an empty list on open and null on export. Saving is checked by reading
 * the saved PhyloXML back in.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;

/**
 * Drives the real file dialogs; needs a display, such as xvfb-run's.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class TreeFileChooserTest {

	/**
	 * JUnit creates a fresh directory for each test and injects it here, so file names can repeat
	 * across tests.
	 */
	@TempDir
	Path fDir;

	/** Answers the next file dialog: picks file under the filter named like filterName and approves. */
	private static void choose(File file, String filterName) {
		Dialogs.answer(JFileChooser.class, chooser -> {
			FileFilter[] filters = chooser.getChoosableFileFilters();
			// Every filter whose description starts with filterName is selected in turn, so the
			// last match wins.
			for (int i = 0; i < filters.length; i++) {
				if (filters[i].getDescription().startsWith(filterName)) {
					chooser.setFileFilter(filters[i]);
				}
			}
			// A chooser in multi-selection mode is given the file as a one-element array;
			// otherwise it gets the file as its single selection.
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(new File[] {file});
			} else {
				chooser.setSelectedFile(file);
			}
			chooser.approveSelection();
		});
	}

	private static void cancel() {
		Dialogs.answer(JFileChooser.class, chooser -> chooser.cancelSelection());
	}

	private File write(String name, String text) throws Exception {
		return Files.writeString(fDir.resolve(name), text).toFile();
	}

	private static String newick(Forest forest) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		Phylogeny[] trees = Trees.of(forest);
		for (int i = 0; i < trees.length; i++) {
			// Each tree ends with its own line break, so a two-tree forest gives two lines in
			// order.
			NewickWriter.getSingleton().print(out, trees[i], true, true, false);
		}
		out.flush();
		return text.toString();
	}

	private static void assertReadFrom(File file, LinkedList<Forest> forests) {
		assertEquals(1, forests.size());
		Map userData = (Map)((DocumentImpl)forests.get(0).getOwnerDocument()).getUserData();
		assertEquals(file, userData.get("file"));
		assertEquals(file.getName(), userData.get("file_name"));
	}

	@Test
	public void opensNewickAndPhyloXmlFiles() throws Exception {
		TreeFileChooser dialogs = new TreeFileChooser();
		File nwk = write("trees.nwk", "((A:1,B:1):1,C:2);\n(D,E);\n");
		choose(nwk, "Newick");
		LinkedList<Forest> forests = dialogs.openTreeFile();
		assertReadFrom(nwk, forests);
		// Both Newick trees land in one forest; lengths print as doubles, and trees without
		// lengths print none.
		assertEquals("((A:1.0,B:1.0):1.0,C:2.0);\n(D,E);\n", newick(forests.get(0)));
		// Opening a file remembers the directory that file was chosen from.
		assertEquals(fDir.toFile().getPath(), dialogs.getOpenDirectory());

		File xml = write("tree.xml", "<phyloxml><phylogeny><clade><clade><name>A</name></clade>"
			+ "<clade><name>B</name></clade></clade></phylogeny></phyloxml>");
		choose(xml, "Phylo XML");
		forests = dialogs.openTreeFile();
		assertReadFrom(xml, forests);
		assertEquals("(A,B);\n", newick(forests.get(0)));

		// Cancelling yields an empty list rather than null.
		cancel();
		assertTrue(dialogs.openTreeFile().isEmpty());
	}

	@Test
	public void importsNexusFiles() throws Exception {
		File nex = write("trees.nex", "#NEXUS\nBEGIN TREES;\nTREE t1 = ((A,B),C);\nEND;\n");
		choose(nex, "NEXUS");
		LinkedList<Forest> forests = new TreeFileChooser().importTreeFile();
		assertReadFrom(nex, forests);
		assertEquals("((A,B),C);\n", newick(forests.get(0)));
	}

	@Test
	public void savedForestReadsBackAsTheSameTrees() throws Exception {
		Forest forest = new NewickReader().read(new BufferedReader(new FileReader(
			write("trees.nwk", "((A:1,B:1)AB:1,C:2);\n(D:1,E:1);\n"))));
		File saved = fDir.resolve("saved.xml").toFile();
		choose(saved, "Phylo XML");
		new TreeFileChooser().saveTreeFile(forest.getOwnerDocument());
		Forest read = new PhyloXMLReader().read(new BufferedReader(new FileReader(saved)));
		// The inner name AB and all branch lengths survive the PhyloXML round trip.
		assertEquals("((A:1.0,B:1.0)AB:1.0,C:2.0);\n(D:1.0,E:1.0);\n", newick(read));

		String[] title = Dialogs.closeMessage();
		// The parent directory does not exist, so writing fails and an error message titled Error
		// is expected instead of an exception.
		choose(fDir.resolve("missing").resolve("saved.xml").toFile(), "Phylo XML");
		new TreeFileChooser().saveTreeFile(forest.getOwnerDocument());
		assertEquals("Error", title[0]);
	}

	@Test
	public void exportReturnsTheChosenFile() {
		TreeFileChooser dialogs = new TreeFileChooser();
		File target = fDir.resolve("export.nwk").toFile();
		choose(target, "Newick");
		assertEquals(target, dialogs.exportTreeFile());
		cancel();
		assertNull(dialogs.exportTreeFile());
	}
}
