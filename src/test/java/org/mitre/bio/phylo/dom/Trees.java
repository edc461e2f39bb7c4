package org.mitre.bio.phylo.dom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.mitre.bio.phylo.dom.io.NewickReader;
import org.mitre.bio.phylo.dom.io.PhyloXMLReader;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: reads trees the way a caller of the library does.
 */
public class Trees {

	/** @return the trees of the forest's document, each wrapped in a Phylogeny */
	public static Phylogeny[] of(Forest forest) {
		// All phylogeny elements in the document are taken, in document order.
		NodeList nl = forest.getOwnerDocument().getElementsByTagName("phylogeny");
		Phylogeny[] trees = new Phylogeny[nl.getLength()];
		for (int i = 0; i < trees.length; i++) {
			trees[i] = new Phylogeny((Element)nl.item(i));
		}
		return trees;
	}

	/** @return the first tree read from Newick text */
	public static Phylogeny newick(String text) throws IOException {
		// Input with no tree throws ArrayIndexOutOfBoundsException here.
		return of(new NewickReader().read(new BufferedReader(new StringReader(text))))[0];
	}

	/** @return the first tree read from PhyloXML text */
	public static Phylogeny xml(String text) throws Exception {
		return of(new PhyloXMLReader().read(new BufferedReader(new StringReader(text))))[0];
	}

	/** @return the first clade of the tree named exactly name */
	public static Element clade(Phylogeny tree, String name) {
		// The match is exact and case-sensitive. No match throws IndexOutOfBoundsException.
		return tree.findCladesWithName(name, false, false, false).get(0);
	}
}
