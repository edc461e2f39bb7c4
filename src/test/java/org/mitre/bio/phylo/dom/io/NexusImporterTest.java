/*
 * Tests for NexusImporter, which reads the TREES block of a NEXUS text into a Forest. They check
 * how the file comment, title, tree names, TRANSLATE table, comments and the [&U] mark map onto
 * PhyloXML elements. They also check how word modification changes case, and which inputs raise
 * TreeParseException.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NexusImporterTest {

	private static final String NEXUS = "#NEXUS\n[file comment]\n"
		+ "BEGIN TAXA;\n  TAXLABELS Homo_sapiens Pan Gorilla;\nEND;\n"
		+ "BEGIN TREES;\n  TITLE my_trees;\n  TRANSLATE 1 Homo_sapiens, 2 Pan, 3 Gorilla;\n"
		+ "  [tree comment]\n  TREE 'tree_1' = [&U] ((1:1,2:1):1,3:2);\nEND;\n";

	private static Forest read(NexusImporter importer, String text) throws Exception {
		return importer.read(new BufferedReader(new StringReader(text)));
	}

	@Test
	public void importsTheTreesBlock() throws Exception {
		Forest forest = read(new NexusImporter(), NEXUS);
		Element phyloxml = forest.getOwnerDocument().getDocumentElement();
		StringBuffer children = new StringBuffer();
		for (Node n = phyloxml.getFirstChild(); n != null; n = n.getNextSibling()) {
			children.append(n.getNodeName()).append(' ');
		}
		// The comment before the blocks becomes a comment element and TITLE becomes a name
		// element, both ahead of the phylogeny, with the underscore in my_trees read as a space.
		assertEquals("comment name phylogeny ", children.toString());
		assertEquals("file comment", Forest.getFirstElementTextByTagName(phyloxml, "comment", false));
		assertEquals("my trees", Forest.getFirstElementTextByTagName(phyloxml, "name", false));

		Phylogeny tree = Trees.of(forest)[0];
		// The quoted name 'tree_1' loses its quotes and underscore, and [&U] marks the tree
		// unrooted. TRANSLATE turns 1 into Homo sapiens, whose path is 1+1=2, and a comment inside
		// the block becomes the phylogeny's comment.
		assertEquals("tree 1", tree.toString());
		assertFalse(tree.isRooted());
		assertEquals(2.0, tree.getCladePathLength(Trees.clade(tree, "Homo sapiens")));
		assertEquals(3, tree.leafCount());
		assertEquals(1, tree.findCladesWithName("Gorilla", false, false, false).size());
		assertEquals("tree comment", Forest.getFirstElementTextByTagName(
			tree.getPhylogenyElement(), "comment", false));

		// Nested comments such as [a [b][c]] are skipped as a whole, leaving one tree.
		forest = read(new NexusImporter(), "#NEXUS\n[a [b][c]]\nBEGIN TREES;\nTREE t1 = (A,B);\nEND;\n");
		assertEquals(1, Trees.of(forest).length);
	}

	@Test
	public void wordModificationChangesTheCaseOfNames() throws Exception {
		NexusImporter importer = new NexusImporter();
		// Word modification changes the case of tree and clade names after underscores become
		// spaces, so tree_1 reads as TREE 1.
		importer.setWordModification(NexusImporter.WORD_UPPERCASE);
		Phylogeny tree = Trees.of(read(importer, NEXUS))[0];
		assertEquals("TREE 1", tree.toString());
		assertEquals(1, tree.findCladesWithName("HOMO SAPIENS", false, false, false).size());
		importer.setWordModification(NexusImporter.WORD_LOWERCASE);
		assertEquals("tree 1", Trees.of(read(importer, NEXUS))[0].toString());
	}

	@Test
	public void rejectsAMissingHeaderOrAMalformedTree() {
		TreeParseException header = assertThrows(TreeParseException.class,
			() -> read(new NexusImporter(), NEXUS.substring("#NEXUS".length())));
		assertEquals("Didn't find nexus header!", header.getMessage());
		TreeParseException tree = assertThrows(TreeParseException.class,
			() -> read(new NexusImporter(), "#NEXUS\nBEGIN TREES;\nTREE t1 (A,B);\nEND;\n"));
		assertTrue(tree.getMessage().startsWith("Incorrect TREE format"));
	}

	@Test
	public void onlyALeadingCommentIsTakenOffTheTree() throws Exception {
		Phylogeny[] trees = Trees.of(read(new NexusImporter(), "#NEXUS\nBEGIN TREES;\n"
			+ "TREE t1 = ((A:1,B:1):1,C:2);\n"
			+ "TREE t2 = (A,(B,C));\n"
			+ "TREE t3 = (A[&&NHX:C=1.2.3],(B,C));\n"
			+ "TREE t4 = [&U] ((A,B),C);\nEND;\n"));
		// Each tree has three leaves and depth 2, so the NHX comment inside t3 leaves the shape
		// intact. Only the leading [&U] of t4 makes a tree unrooted, and t3 stays rooted.
		assertEquals(4, trees.length);
		for (int i = 0; i < trees.length; i++) {
			assertEquals(3, trees[i].leafCount(), trees[i].toString());
			assertEquals(2, trees[i].getMaxCladeDepth(), trees[i].toString());
		}
		assertTrue(trees[2].isRooted());
		assertFalse(trees[3].isRooted());
	}
}
