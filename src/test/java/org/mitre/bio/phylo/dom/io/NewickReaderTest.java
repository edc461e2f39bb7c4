/*
 * Tests for NewickReader: several trees in one text, names, lengths and NHX tags, and the errors
 * thrown for empty or malformed input.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.dom.Clade;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public class NewickReaderTest {

	private static Forest read(String text) throws Exception {
		return new NewickReader().read(new BufferedReader(new StringReader(text)));
	}

	@Test
	public void readsTreesOverSeveralLinesWithNamesLengthsAndNhx() throws Exception {
		// Trees may span lines and be split by blank lines. NHX C=255.0.16 becomes color #ff0010,
		// each part written as two hex digits (255 as ff, 0 as 00, 16 as 10), and W=3 becomes the
		// width attribute of C's branch element.
		Forest forest = read("((A:1,B:1)AB:1,\n  C:2[&&NHX:C=255.0.16:W=3]);\n\n(D,E);\n");
		Phylogeny[] trees = Trees.of(forest);
		assertEquals(2, trees.length);
		assertEquals(3, trees[0].leafCount());
		assertEquals(2, trees[1].leafCount());

		Element ab = Trees.clade(trees[0], "AB");
		assertEquals(2, trees[0].getCladeWeight(ab));
		assertEquals(1.0, trees[0].getCladeBranchLength(ab));
		Element c = Trees.clade(trees[0], "C");
		assertEquals(2.0, trees[0].getCladeBranchLength(c));
		assertEquals("#ff0010", c.getAttribute(Clade.CLADE_COLOR));
		assertEquals("3", Forest.getFirstElementByTagName(c, Clade.CLADE_BRANCH_IDENTIFIER)
			.getAttribute(Clade.CLADE_BRANCH_WIDTH));
	}

	@Test
	public void emptyOrBlankInputIsAnError() {
		// Empty text and text of only whitespace all give the same IOException.
		String[] inputs = {"", "\n\n", "  \n\t\n"};
		for (int i = 0; i < inputs.length; i++) {
			String input = inputs[i];
			IOException e = assertThrows(IOException.class, () -> read(input));
			assertEquals("File appears to be empty of trees!", e.getMessage());
		}
	}

	@Test
	public void malformedTreesAreRejected() {
		IOException single = assertThrows(IOException.class, () -> read("((A),B);"));
		assertEquals("Node with single child encountered", single.getMessage());
		IOException unmatched = assertThrows(IOException.class, () -> read("((A,B),C"));
		assertEquals("Parentheses do not match in (sub)tree", unmatched.getMessage());
		// A length of 1-2 is not a number, and it fails as a DOMException with SYNTAX_ERR rather
		// than as an IOException.
		DOMException number = assertThrows(DOMException.class, () -> read("(A:1-2,B);"));
		assertEquals(DOMException.SYNTAX_ERR, number.code);
	}
}
