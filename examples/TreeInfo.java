/*
 * Command-line tool that loads all trees from one file and prints measures of each. main chooses a
 * reader by file extension and builds a Forest. It then walks every phylogeny element of the
 * Forest's document in document order, wrapping each in a Phylogeny to print its name, leaf count,
 * deepest clade nesting, longest root-to-tip path, ultrametric flag and Newick text. Exit status 2
 * means bad usage or an unknown extension; 1 means a read failure or no Forest.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.io.NewickReader;
import org.mitre.bio.phylo.dom.io.NewickWriter;
import org.mitre.bio.phylo.dom.io.NexusImporter;
import org.mitre.bio.phylo.dom.io.PhyloXMLReader;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Prints the measures of each tree in a .nwk, .nhx, .xml or .nex file.
 */
public class TreeInfo {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: TreeInfo <tree file: .nwk, .nhx, .xml or .nex>");
			System.exit(2);
		}
		String file = args[0];
		Forest forest;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			if (file.endsWith(".nwk") || file.endsWith(".nhx")) {
				forest = new NewickReader().read(reader);
			} else if (file.endsWith(".xml")) {
				forest = new PhyloXMLReader().read(reader);
			} else if (file.endsWith(".nex")) {
				forest = new NexusImporter().read(reader);
			} else {
				System.err.println("Unknown tree file type: " + file);
				System.exit(2);
				// The return after System.exit keeps forest definitely assigned on the paths
				// below.
				return;
			}
		} catch (IOException | TreeParseException | DOMException e) {
			System.err.println("Cannot read trees from '" + file + "': " + e.getMessage());
			System.exit(1);
			return;
		}

		if (forest == null) {
			System.err.println("No trees in '" + file + "'");
			System.exit(1);
		}
		PrintWriter out = new PrintWriter(System.out, true);
		NodeList trees = forest.getOwnerDocument().getElementsByTagName("phylogeny");
		for (int i = 0; i < trees.getLength(); i++) {
			Phylogeny phylo = new Phylogeny((Element)trees.item(i));
			// Trees are numbered from 1; a tree with no name prints no colon.
			out.println("Tree " + (i + 1) + (phylo.toString() == null ? "" : ": " + phylo));
			out.println("  leaves:            " + phylo.leafCount());
			out.println("  max clade depth:   " + phylo.getMaxCladeDepth());
			out.println("  max path length:   " + phylo.getMaxPathLength());
			out.println("  ultrametric:       " + phylo.isUltrameric());
			out.print("  newick:            ");
			// Lengths and inner labels are on, NHX is off.
			NewickWriter.getSingleton().print(out, phylo, true, true, false);
			out.flush();
		}
	}
}
