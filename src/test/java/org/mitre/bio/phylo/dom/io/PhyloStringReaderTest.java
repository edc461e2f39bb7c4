/*
 * Checks that PhyloStringReader parses a PhyloXML string into a single forest and tags its owning
 * document as coming from a string, and that unparseable input gives an empty list after an error
 * message.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedList;
import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;

public class PhyloStringReaderTest {

	@Test
	public void readsOneForestMarkedAsFromAString() {
		LinkedList<Forest> forests = new PhyloStringReader().readTreeString(
			"<phyloxml><phylogeny><clade><clade><name>A</name></clade>"
			+ "<clade><name>B</name></clade></clade></phylogeny></phyloxml>");
		assertEquals(1, forests.size());
		Phylogeny tree = Trees.of(forests.get(0))[0];
		assertEquals(2, tree.leafCount());
		// The reader records the source in the Xerces document's user data map, under the keys
		// file and file_name.
		Map userData = (Map)((DocumentImpl)forests.get(0).getOwnerDocument()).getUserData();
		assertEquals("string", userData.get("file"));
		assertEquals("Forest", userData.get("file_name"));
	}

	/** Needs a display, such as xvfb-run's, for the error dialog. */
	@Test
	public void malformedXmlShowsAnErrorAndGivesNoForest() {
		// The title array is taken before the read and checked only after it, so it must be filled
		// by the time the error message has been handled.
		String[] title = Dialogs.closeMessage();
		assertTrue(new PhyloStringReader().readTreeString("<phyloxml><phylogeny>").isEmpty());
		assertEquals("Error", title[0]);
	}
}
