/*
 * Tests for TaxonDateSorter and for reading sample dates. The sorting test reorders the child
 * clades under each clade by date, in both directions. It reads the result back through the order
 * helper, which lists child names in document order.
 */
package org.mitre.bio.phylo.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;

import org.apache.xerces.dom.NodeImpl;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

public class TaxonDateSorterTest {

	/** @return the names of the clade's child clades in document order */
	private static String order(Element clade) {
		StringBuffer names = new StringBuffer();
		ShallowNodeListImpl children = new ShallowNodeListImpl((NodeImpl)clade, "clade");
		for (int i = 0; i < children.getLength(); i++) {
			// A clade without a name gives null text, which is appended as the word null; the
			// unnamed inner clade shows up that way.
			names.append(Forest.getFirstElementTextByTagName((Element)children.item(i), "name", false))
				.append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void sortsCladesBySampleDate() throws Exception {
		Phylogeny tree = Trees.xml("<phyloxml><phylogeny><clade>"
			+ "<clade><name>new</name><sample><date>2005-01-01</date></sample></clade>"
			+ "<clade><name>none</name></clade>"
			+ "<clade><clade><name>mid</name><sample><date>2000-06-01</date></sample></clade>"
			+ "<clade><name>old</name><sample><date>1990-06-01</date></sample></clade></clade>"
			+ "</clade></phylogeny></phyloxml>");
		Element root = tree.getRootClade();
		Element inner = tree.getParentElementByTagName(Trees.clade(tree, "old"), "clade");
		TaxonDateSorter sorter = new TaxonDateSorter();
		sorter.sortAscending(tree);
		// Ascending order puts the undated clade first and the 2005 clade last. The inner clade,
		// whose leaves date from 1990 and 2000, falls between them, and its own children are
		// sorted too.
		assertEquals("none null new", order(root));
		assertEquals("old mid", order(inner));
		sorter.sortDescending(tree);
		// Descending reverses this, so the undated clade comes last.
		assertEquals("new null none", order(root));
		assertEquals("mid old", order(inner));

		Phylogeny ties = Trees.xml("<phyloxml><phylogeny><clade><clade><name>A</name></clade>"
			+ "<clade><name>B</name></clade><clade><name>C</name><sample><date>1990-06-01</date>"
			+ "</sample></clade></clade></phylogeny></phyloxml>");
		sorter.sortDescending(ties);
		// The undated A and B tie and keep their document order behind the dated C.
		assertEquals("C A B", order(ties.getRootClade()));
	}

	@Test
	public void aDateThatIsNotValidGivesNull() throws Exception {
		Phylogeny tree = Trees.xml("<phyloxml><phylogeny><clade><clade><name>A</name>"
			+ "<sample><date>2005-01-01</date></sample></clade><clade><name>B</name>"
			+ "<sample><date>June 1990</date></sample></clade></clade></phylogeny></phyloxml>");
		assertEquals(2005, tree.getCladeDate(Trees.clade(tree, "A")).get(Calendar.YEAR));
		// A date given as June 1990 yields null rather than an error.
		assertNull(tree.getCladeDate(Trees.clade(tree, "B")));
	}
}
