/*
 * Checks that ShallowNodeListImpl lists only direct children: root R has two child clades, AB then
 * C, in document order. '*' matches any child element, giving 3, and 'branch' finds none because R
 * was given no length.
 */
package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.xerces.dom.NodeImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class ShallowNodeListImplTest {

	@Test
	public void listsDirectChildrenOnly() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1)AB:1,C:2)R;");
		Element root = tree.getRootClade();
		ShallowNodeListImpl clades = new ShallowNodeListImpl((NodeImpl)root, "clade");
		assertEquals(2, clades.getLength());
		assertSame(Trees.clade(tree, "AB"), clades.item(0));
		assertSame(Trees.clade(tree, "C"), clades.item(1));
		assertEquals(3, new ShallowNodeListImpl((NodeImpl)root, "*").getLength());
		assertEquals(0, new ShallowNodeListImpl((NodeImpl)root, "branch").getLength());
	}
}
