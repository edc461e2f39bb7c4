package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;

public class NexusImporterTest {

	private static Phylogeny[] read(NexusImporter importer, String text) throws Exception {
		return Trees.of(importer.read(new BufferedReader(new StringReader(text))));
	}

	@Test
	public void onlyALeadingCommentIsTakenOffTheTree() throws Exception {
		Phylogeny[] trees = read(new NexusImporter(), "#NEXUS\nBEGIN TREES;\n"
			+ "TREE t1 = ((A:1,B:1):1,C:2);\n"
			+ "TREE t2 = (A,(B,C));\n"
			+ "TREE t3 = (A[&&NHX:C=1.2.3],(B,C));\n"
			+ "TREE t4 = [&U] ((A,B),C);\nEND;\n");
		assertEquals(4, trees.length);
		for (int i = 0; i < trees.length; i++) {
			assertEquals(3, trees[i].leafCount(), trees[i].toString());
			assertEquals(2, trees[i].getMaxCladeDepth(), trees[i].toString());
		}
		assertTrue(trees[2].isRooted());
		assertFalse(trees[3].isRooted());
	}
}
