/*
 * Checks the post-order iterator over the clade elements of one phylogeny: each clade comes after
 * all its children, giving A, B, AB, C, R. Once nextNode returns null at the end, previousNode
 * walks back, first to the root R and then to C.
 */
package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeFilter;

public class PostOrderNodeIteratorImplTest {

	@Test
	public void visitsChildrenBeforeParentsAndStepsBack() throws Exception {
		Phylogeny tree = Trees.newick("((A,B)AB,C)R;");
		PostOrderNodeIteratorImpl iter = new PostOrderNodeIteratorImpl(
			(DocumentImpl)tree.getOwnerDocument(), tree.getPhylogenyElement(),
			NodeFilter.SHOW_ELEMENT, new ElementNodeFilter("clade"), true);
		String[] order = {"A", "B", "AB", "C", "R"};
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], Forest.getFirstElementTextByTagName(
				(Element)iter.nextNode(), "name", false));
		}
		assertNull(iter.nextNode());
		assertSame(tree.getRootClade(), iter.previousNode());
		assertSame(Trees.clade(tree, "C"), iter.previousNode());
	}
}
