/*
 * Checks that a clade's cached measures travel with it into another document. getCladeWeight fills
 * the map kept under the phylogeny_user_data key, and a deep import into a fresh DocumentImpl
 * carries that same map object, still holding weight 2.
 */
package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.apache.xerces.dom.DocumentImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PhylogenyUserDataHandlerTest {

	@Test
	public void importedCladeCarriesItsCachedData() throws Exception {
		Phylogeny tree = Trees.newick("((A,B)AB,C);");
		Element ab = Trees.clade(tree, "AB");
		assertEquals(2, tree.getCladeWeight(ab));
		Object cached = ab.getUserData("phylogeny_user_data");
		assertNotNull(cached);

		Node copy = new DocumentImpl().importNode(ab, true);
		assertSame(cached, copy.getUserData("phylogeny_user_data"));
		assertEquals(2, ((Map)copy.getUserData("phylogeny_user_data")).get("clade_weight_integer"));
	}
}
