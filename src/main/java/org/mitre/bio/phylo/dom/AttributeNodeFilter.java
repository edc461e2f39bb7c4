package org.mitre.bio.phylo.dom;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * NodeFilter that accepts the attributes of one name and skips all other nodes.
 */
public class AttributeNodeFilter implements NodeFilter {

	private String fAttributeName;

	/**
	 * @param attributeName of the attributes to accept
	 */
	public AttributeNodeFilter(String attributeName) {
		fAttributeName = attributeName;
	}

	/**
	 * Only attribute nodes are accepted. In practice this means the filter is useful with a tree
	 * walker over attributes, not over elements.
	 */
	public short acceptNode(Node node) {
		if (node.getNodeType() == Node.ATTRIBUTE_NODE &&
			node.getNodeName().equals(fAttributeName)) {
			return FILTER_ACCEPT;
		}
		// This skips rather than rejects, so a tree walker still looks below a node that does not
		// match.
		return FILTER_SKIP;
	}
}
