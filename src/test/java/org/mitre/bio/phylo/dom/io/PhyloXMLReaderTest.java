/*
 * Checks that PhyloXMLReader turns a clade's length attribute into its branch length, and that
 * malformed input fails with a TreeParseException.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;
import org.w3c.dom.Element;

public class PhyloXMLReaderTest {

	@Test
	public void movesLengthAttributesIntoBranchLengths() throws Exception {
		Phylogeny tree = Trees.xml("<phyloxml><phylogeny><clade>"
			+ "<clade length=\"0.5\"><name>A</name></clade>"
			+ "<clade length=\"9\"><name>B</name><branch><length>2</length></branch></clade>"
			+ "</clade></phylogeny></phyloxml>");
		Element a = Trees.clade(tree, "A");
		Element b = Trees.clade(tree, "B");
		assertEquals(0.5, tree.getCladeBranchLength(a));
		assertEquals(2.0, tree.getCladeBranchLength(b));
		assertEquals(1, b.getElementsByTagName("length").getLength());
		// The attribute is removed in both cases, whether it was converted or overridden.
		assertFalse(a.hasAttribute("length"));
		assertFalse(b.hasAttribute("length"));
	}

	@Test
	public void malformedXmlIsATreeParseException() {
		// The phylogeny element is never closed, so the XML is not well formed.
		assertThrows(TreeParseException.class, () -> new PhyloXMLReader().read(
			new BufferedReader(new StringReader("<phyloxml><phylogeny></phyloxml>"))));
	}
}
