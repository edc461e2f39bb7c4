package org.mitre.bio.phylo.dom;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * NodeFilter that accepts the elements of one tag name and skips all other nodes.
 */
public class ElementNodeFilter implements NodeFilter {

	private String fTagName;

	/**
	 * @param tagName of the elements to accept
	 */
	public ElementNodeFilter(String tagName) {
		fTagName = tagName;
	}

	public short acceptNode(Node node) {
		// The whole node name is compared, so a tag with a namespace prefix does not match a bare
		// name.
		if (node.getNodeType() == Node.ELEMENT_NODE &&
			node.getNodeName().equals(fTagName)) {
			return FILTER_ACCEPT;
		}
		// This skips rather than rejects, so a tree walker still descends into other elements to
		// reach nested clades.
		return FILTER_SKIP;
	}
}
