/*
 * Unit tests for Phylogeny's measures, name lookups, metadata setters and change tracking. Each
 * test builds its tree from Newick or PhyloXML text with the Trees helper, finds clades by exact
 * name, and checks results against hand-traced values. The last two tests change the live DOM, to
 * show that listeners see each change and that cached measures are recomputed after it.
 */
package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.NodeImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.mitre.bio.phylo.dom.event.PhylogenyChangeEvent;
import org.mitre.bio.phylo.dom.event.PhylogenyChangeListener;
import org.mitre.bio.phylo.dom.io.NewickReader;
import org.w3c.dom.Element;

public class PhylogenyTest {

	@Test
	public void measuresTheTree() throws Exception {
		// Root-to-tip paths: A is 1+1=2, B is 1+2=3, C is 1.5+0=1.5 since its negative length
		// reads as 0.0, and D is 1.5+1=2.5. So the maximum is 3.0, and because the leaves differ
		// the tree is not ultrametric.
		Phylogeny tree = Trees.newick("((A:1,B:2)AB:1,(C:-1,D:1)CD:1.5);");
		Element root = tree.getRootClade();
		Element ab = Trees.clade(tree, "AB");
		Element c = Trees.clade(tree, "C");
		assertEquals(4, tree.leafCount());
		assertEquals(4, tree.getCladeWeight(root));
		assertEquals(2, tree.getCladeWeight(ab));
		// Depth counts clade levels below a clade: a leaf is 0, AB with leaf children is 1, the
		// root is 2.
		assertEquals(2, tree.getCladeDepth(root));
		assertEquals(1, tree.getCladeDepth(ab));
		assertEquals(0, tree.getCladeDepth(c));
		assertEquals(2, tree.getMaxCladeDepth());
		assertEquals(3.0, tree.getCladePathLength(Trees.clade(tree, "B")));
		assertEquals(3.0, tree.getMaxPathLength());
		assertEquals(0.0, tree.getCladeBranchLength(c));
		assertEquals(1.5, tree.getCladePathLength(c));
		assertFalse(tree.isUltrameric());
	}

	@Test
	public void measuresRejectAnElementThatIsNotAClade() throws Exception {
		Phylogeny tree = Trees.newick("(A:1,B:1);");
		Element name = (Element)Trees.clade(tree, "A").getFirstChild();
		// Every measure must throw IllegalArgumentException when given an element inside clade A
		// that is not a clade itself, or null.
		Executable[] calls = {
			() -> tree.isCladeLeaf(name), () -> tree.getCladeWeight(name),
			() -> tree.getCladeDepth(name), () -> tree.getCladePathLength(name),
			() -> tree.getCladeBranchLength(name), () -> tree.getCladeDate(name),
			() -> tree.getCladeWeight(null)};
		for (int i = 0; i < calls.length; i++) {
			assertThrows(IllegalArgumentException.class, calls[i]);
		}
	}

	@Test
	public void ultramericComparesOnlyLeaves() throws Exception {
		// All three leaves sit 2 from the root, so the tree is ultrametric even though the inner
		// clade's own path is 1; raising C to 3 breaks it.
		assertTrue(Trees.newick("((A:1,B:1):1,C:2);").isUltrameric());
		assertFalse(Trees.newick("((A:1,B:1):1,C:3);").isUltrameric());
	}

	@Test
	public void findsCladesByName() throws Exception {
		Phylogeny tree = Trees.newick("((Homo_sapiens,Homo_erectus)Homo,Pan);");
		// Flags by position: the third ignores case. With the fourth set and the second clear,
		// 'Homo' matches every name containing it, three here. With the second set the text must
		// cover the whole name, so 'Homo_.*' finds both species but 'Homo_' finds none.
		assertEquals(1, tree.findCladesWithName("Pan", false, false, false).size());
		assertEquals(0, tree.findCladesWithName("pan", false, false, false).size());
		assertEquals(1, tree.findCladesWithName("pan", false, true, false).size());
		assertEquals(3, tree.findCladesWithName("Homo", false, false, true).size());
		assertEquals(3, tree.findCladesWithName("homo", false, true, true).size());
		assertEquals(0, tree.findCladesWithName("homo", false, false, true).size());
		assertEquals(2, tree.findCladesWithName("Homo_.*", true, false, true).size());
		assertEquals(2, tree.findCladesWithName("homo_.*", true, true, false).size());
		assertEquals(0, tree.findCladesWithName("Homo_", true, false, true).size());

		Element homo = Trees.clade(tree, "Homo");
		Element root = tree.getRootClade();
		// The root clade's parent is the phylogeny element, so the root has no clade ancestor.
		assertSame(tree.getPhylogenyElement(), root.getParentNode());
		assertSame(homo, tree.getParentElementByTagName(Trees.clade(tree, "Homo_sapiens"), "clade"));
		assertSame(root, tree.getParentElementByTagName(homo, "clade"));
		assertNull(tree.getParentElementByTagName(root, "clade"));
	}

	@Test
	public void findsCladeByIdSetOrParsed() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		Element b = Trees.clade(tree, "B");
		assertNull(tree.getCladeById("x"));
		b.setAttribute("id", "x");
		// An id set on the live DOM is found afterwards, and getCladeById returns the very Clade
		// wrapper that getClade gives for that element.
		assertSame(tree.getClade(b), tree.getCladeById("x"));

		Phylogeny parsed = Trees.xml("<phyloxml><phylogeny><clade><clade id=\"x\"><name>A</name>"
			+ "</clade><clade><name>B</name></clade></clade></phylogeny></phyloxml>");
		assertSame(parsed.getClade(Trees.clade(parsed, "A")), parsed.getCladeById("x"));
	}

	@Test
	public void keepsNameDescriptionAndRooting() throws Exception {
		Forest forest = new NewickReader().read(new BufferedReader(new StringReader("(A,B);")));
		Phylogeny tree = Trees.of(forest)[0];
		Element phylo = tree.getPhylogenyElement();
		assertSame(forest, tree.getParentForest());
		assertNull(tree.toString());
		// A second name replaces the first instead of adding one: a single name element stays, as
		// the first child of phylogeny, and null removes it.
		tree.setPhylogenyName("first");
		tree.setPhylogenyName("second");
		assertEquals("second", tree.toString());
		assertEquals(1, new ShallowNodeListImpl((NodeImpl)phylo, "name").getLength());
		assertSame(phylo.getFirstChild(), Forest.getFirstElementByTagName(phylo, "name"));
		tree.setPhylogenyName(null);
		assertNull(tree.toString());
		assertNull(Forest.getFirstElementByTagName(phylo, "name"));

		assertEquals("No description", tree.getDescription());
		tree.setDescription("two leaves");
		assertEquals("two leaves", tree.getDescription());
		tree.setDescription(null);
		assertEquals("No description", tree.getDescription());

		// With no rooted attribute a tree counts as rooted; the value FALSE in capitals still
		// reads as false.
		assertTrue(tree.isRooted());
		phylo.setAttribute("rooted", "FALSE");
		assertFalse(tree.isRooted());
		phylo.removeAttribute("rooted");
		assertTrue(tree.isRooted());
	}

	@Test
	public void notifiesListenersOfChanges() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		Element root = tree.getRootClade();
		assertEquals(3, tree.leafCount());
		final List<PhylogenyChangeEvent> events = new ArrayList<PhylogenyChangeEvent>();
		PhylogenyChangeListener listener = new PhylogenyChangeListener() {
			public void phylogenyChanged(PhylogenyChangeEvent evt) {
				events.add(evt);
			}
		};
		tree.addPhylogenyChangeListener(listener);

		// A childless clade appended to the root counts as a fourth leaf.
		Element added = tree.getOwnerDocument().createElement("clade");
		root.appendChild(added);
		assertEquals(4, tree.leafCount());
		assertEquals(4, tree.getCladeWeight(root));
		added.setAttribute("id", "new");
		root.removeChild(added);
		assertEquals(3, tree.leafCount());

		// Insert, attribute change and removal each give one event, in that order, all targeting
		// the added clade and naming this tree.
		assertEquals(3, events.size());
		String[] types = {PhylogenyChangeEvent.NODE_INSERTED, PhylogenyChangeEvent.ATTR_MODIFIED,
			PhylogenyChangeEvent.NODE_REMOVED};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], events.get(i).getEventType());
			assertSame(added, events.get(i).getTarget());
			assertSame(tree, events.get(i).getPhylogeny());
		}
		assertEquals(3, tree.getDocumentChanges());

		tree.removePhylogenyChangeListener(listener);
		// Once removed, the listener hears nothing more, yet getDocumentChanges keeps counting,
		// from 3 to 4.
		root.appendChild(added);
		assertEquals(3, events.size());
		assertEquals(4, tree.getDocumentChanges());
	}

	@Test
	public void cachedMeasuresFollowChangesToTheTree() throws Exception {
		Phylogeny tree = Trees.newick("((A:1,B:1):1,C:2);");
		Element root = tree.getRootClade();
		assertEquals(2, tree.getCladeDepth(root));
		Element inner = tree.getOwnerDocument().createElement("clade");
		inner.appendChild(tree.getOwnerDocument().createElement("clade"));
		inner.appendChild(tree.getOwnerDocument().createElement("clade"));
		// Under leaf A now hang an inner clade and two leaves: the new leaves are 0, inner 1, A 2,
		// AB 3, root 4, so the cached depth of 2 must not be reused.
		Trees.clade(tree, "A").appendChild(inner);
		assertEquals(4, tree.getCladeDepth(root));
		assertEquals(4, tree.getMaxCladeDepth());

		Element c = Trees.clade(tree, "C");
		assertEquals(2.0, tree.getMaxPathLength());
		Element branch = Forest.getFirstElementByTagName(c, "branch");
		// Setting C's length text to 5 raises the longest path from 2.0 to 5.0. Removing the
		// branch element drops C to 0, which leaves A and B at 2.0, and putting it back restores
		// 5.0.
		Forest.getFirstElementByTagName(branch, "length").setTextContent("5");
		assertEquals(5.0, tree.getMaxPathLength());
		c.removeChild(branch);
		assertEquals(2.0, tree.getMaxPathLength());
		c.appendChild(branch);
		assertEquals(5.0, tree.getMaxPathLength());
	}
}
