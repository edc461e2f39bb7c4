package org.mitre.bio.phylo.dom;

import org.apache.xerces.dom.DeepNodeListImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Node;

/**
 * Modifies DeepNodeListImpl to prevent retrieval of elements deeper in the hierarchy
 */
public class ShallowNodeListImpl extends DeepNodeListImpl{
	
	/**
	 * rootNode, tagName, nsName and enableNS used below are fields set by the DeepNodeListImpl
	 * constructor.
	 */
	public ShallowNodeListImpl(NodeImpl rootNode, String tagName) {
		super(rootNode, tagName);
	}

	public ShallowNodeListImpl(NodeImpl rootNode, String nsName, String tagName) {
		super(rootNode, nsName, tagName);
	}

    /** 
     * Finds the next matching element after the given node. Only the direct
     * children of the root node are visited: from the root it steps to the
     * first child, from a child to its next sibling.
     */
    protected Node nextMatchingElementAfter(Node current) {
        Node next;
        while (current != null) {

            // Look down to first child.
            if (current.hasChildNodes() && current == rootNode) {
                current = current.getFirstChild();
            }
            // Look right to sibling (but not from root!)
            else if (current != rootNode && 
                     (null != (next = current.getNextSibling()))) {
                current = next;
            }
            // No more children to visit
            else {
                // Reached when the root has no children or after its last child, and this ends the
                // loop.
                current = null;
            }

            // Test node to see if it's a match
            if (current != rootNode && current != null && 
                current.getNodeType() == Node.ELEMENT_NODE) {
                if (!enableNS) {
                    // "*" matches any tag. Otherwise the full tag name, prefix included, must be
                    // equal.
                    if (tagName.equals("*") || 
                        ((ElementImpl) current).getTagName().equals(tagName)) {
                        return current;
                    }
                } else {

                    // Test if node matches request
                    // DOM Level 2: Namespace aware.
                    if (tagName.equals("*")) {
                        // A namespace of "*" accepts any namespace, and no namespace at all.
                        if (nsName != null && nsName.equals("*")) {
                            return current;
                        }
                        ElementImpl el = (ElementImpl) current;
                        // Simplify using DOM Level 3 node.isSameNode(Node)
                        if (nsName == null && el.getNamespaceURI() == null  
                            || (nsName != null 
                                && nsName.equals(el.getNamespaceURI()))) {
                            return current;
                        }
                    } else {
                        ElementImpl el = (ElementImpl) current;
                        // Elements created without namespace support have a null local name, so a
                        // namespace-aware list never returns them.
                        if (el.getLocalName() != null
                            && el.getLocalName().equals(tagName)) {
                            if (nsName != null && nsName.equals("*")) {
                                return current;
                            }
                            // Simplify using DOM Level 3 node.isSameNode()
                            if (nsName == null && el.getNamespaceURI() == null  
                                || (nsName != null 
                                    && nsName.equals(el.getNamespaceURI()))) {
                                return current;
                            }
                        }
                    }
                }
            }
        }
        // Didn't find a match
        return null;

    } // nextMatchingElementAfter(Node):Node

    
}
