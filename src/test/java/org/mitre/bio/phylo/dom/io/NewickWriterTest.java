/*
 * Tests for NewickWriter's three flags: lengths, inner labels and NHX, which are print's last
 * three arguments. Each case reads a tree and compares the exact text written, including the
 * closing semicolon and newline.
 */
package org.mitre.bio.phylo.dom.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.Trees;

public class NewickWriterTest {

	private static String print(Phylogeny tree, boolean lengths, boolean internalLabels, boolean nhx) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		NewickWriter.getSingleton().print(out, tree, lengths, internalLabels, nhx);
		out.flush();
		return text.toString();
	}

	@Test
	public void writesInnerLabelsOnceAndOnlyWhenAsked() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1)AB:1,C:2)R;");
		// Lengths come out as doubles, so 1 prints as 1.0. The root's label R counts as an inner
		// label and is dropped along with AB.
		assertEquals("((A:1.0,B:1.0)AB:1.0,C:2.0)R;\n", print(tree, true, true, false));
		assertEquals("((A:1.0,B:1.0):1.0,C:2.0);\n", print(tree, true, false, false));
	}

	@Test
	public void writesLengthsOnlyWhenAskedAndNonZero() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		assertEquals("((A:1.0,B:1.0):1.0,C:2.0);\n", print(tree, true, false, false));
		assertEquals("((A,B),C);\n", print(tree, false, false, false));
		// Zero lengths are left out even with lengths on, so this prints the same as with lengths
		// off.
		assertEquals("((A,B),C);\n", print(Trees.newick("((A:0,B:0):0,C:0);"), true, false, false));
	}

	@Test
	public void writesNhxBackOnlyWhenAsked() throws Exception {
		Phylogeny tree = Trees.newick("(A[&&NHX:C=255.0.16:W=3],B[&&NHX:W=2],C[&&NHX:C=0.1.2]);");
		assertEquals("(A[&&NHX:C=255.0.16:W=3],B[&&NHX:W=2],C[&&NHX:C=0.1.2]);\n",
			print(tree, false, false, true));
		assertEquals("(A,B,C);\n", print(tree, false, false, false));
	}
}
