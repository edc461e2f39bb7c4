package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.mitre.bio.phylo.dom.io.PhyloXMLReader;
import org.w3c.dom.Element;

public class PhylogenyTest {

	@Test
	public void findsCladeByIdSetOrParsed() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		Element b = Trees.clade(tree, "B");
		assertNull(tree.getCladeById("x"));
		b.setAttribute("id", "x");
		assertSame(tree.getClade(b), tree.getCladeById("x"));

		Phylogeny parsed = Trees.of(new PhyloXMLReader().read(new BufferedReader(new StringReader(
			"<phyloxml><phylogeny><clade><clade id=\"x\"><name>A</name></clade>"
			+ "<clade><name>B</name></clade></clade></phylogeny></phyloxml>"))))[0];
		assertSame(parsed.getClade(Trees.clade(parsed, "A")), parsed.getCladeById("x"));
	}

	@Test
	public void ultramericComparesOnlyLeaves() throws Exception {
		assertTrue(Trees.newick("((A:1,B:1):1,C:2);").isUltrameric());
		assertFalse(Trees.newick("((A:1,B:1):1,C:3);").isUltrameric());
	}

	@Test
	public void cladeDepthIsRecomputedAfterInsert() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		Element root = tree.getRootClade();
		assertEquals(2, tree.getCladeDepth(root));
		Element inner = tree.getOwnerDocument().createElement("clade");
		inner.appendChild(tree.getOwnerDocument().createElement("clade"));
		inner.appendChild(tree.getOwnerDocument().createElement("clade"));
		Trees.clade(tree, "A").appendChild(inner);
		assertEquals(4, tree.getCladeDepth(root));
		assertEquals(4, tree.getMaxCladeDepth());
	}
}
