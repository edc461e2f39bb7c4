package org.mitre.bio.phylo.dom;

import java.util.LinkedList;

import org.apache.xerces.dom.DOMMessageFormatter;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * NodeIterator that visits the nodes below a root in post order. The order is
 * computed once, when the iterator is created.
 */
public class PostOrderNodeIteratorImpl implements NodeIterator {
	//DocumentImpl to access createEvent and dispatchEvent
    private DocumentImpl fDocument;
    // the root node of the tree walker
    private Node fRoot;
    // the whatToShow mask
    private int fWhatToShow = ~0;
    // the NodeFilter reference
    private NodeFilter fNodeFilter;
    //the detach boolean -> if true the iterator is detached
    private boolean fDetach = false;
    //the order in which the nodes were read forwards or backwards
    private boolean fForward = true;
    // The expand entity reference flag
    private boolean fEntityReferenceExpansion;
    //the linked list to keep the post ordered nodes
    private LinkedList<Node> fPostOrderList = null;
    //position in the linked list
    private int fPostOrderListPos = 0;

    /**
     * The post order is fixed here, so nodes added, moved or removed afterwards are not seen by
     * nextNode or previousNode.
     */
    public PostOrderNodeIteratorImpl(DocumentImpl document, Node root,
    		int whatToShow, NodeFilter nodeFilter, boolean entityReferenceExpansion) {
        // initialize members
        fDocument = document;
        fRoot = root;
        fWhatToShow = whatToShow;
        fNodeFilter = nodeFilter;
        fEntityReferenceExpansion = entityReferenceExpansion;
        //initialize the post ordered list 
        fPostOrderList = new LinkedList<Node>();
        
        // Children come before their parent, so an accepted root is always the last node in the
        // list.
        walkTreePostOrder(fRoot);

    } // <init>(Document,Node,int,NodeFilter,boolean)

    //
    //NodeIterator methods
    //

    /**
     * Detaching is not supported; this only prints a message and the
     * iterator stays usable.
     */
    public void detach(){
    	System.err.println("detach not supported!");
    	
    }

    /**
     * The value of this flag determines whether the children of entity 
     * reference nodes are visible to the iterator. If false, these children 
     * and their descendants will be rejected. Note that this rejection takes 
     * precedence over whatToShow and the filter. Also note that this is 
     * currently the only situation where EntityReference nodes may be 
     * encountered during a traversal.
     */
    public boolean getExpandEntityReferences(){
    	
    	return fEntityReferenceExpansion;
    }

    /**
     * The NodeFilter used to screen nodes.
     */
    public NodeFilter getFilter(){
    	
    	return fNodeFilter;
    }

    /**
     * The root node of the NodeIterator, as specified when it was created.
     */
    public Node getRoot(){
    	
    	return fRoot;
    }

    /**
     * This attribute determines which node types are presented via the 
     * iterator. The available set of constants is defined in the 
     * NodeFilter interface.
     */
    public int getWhatToShow(){
    	
    	return fWhatToShow;
    	
    }

    /**
     * Returns the next node in the set and advances the position of the 
     * iterator in the set. After a NodeIterator is created, the first call to 
     * nextNode() returns the first node in the set.
     * @return The next Node in the set being iterated over, or 
     *   <code>null</code> if there are no more members in that set.
     * @exception DOMException
     *    INVALID_STATE_ERR: If the iterator is in the detached state.
     */
    //@TODO build in a check that the node that is returned is in the lower number
    //or print an error message??

    public Node nextNode() 
    		throws DOMException {

    	if ( fDetach ){
    	// throw INVALID_STATE_ERR exception here
    		String msg = DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN,
    				"INVALID_STATE_ERR",
    				null);
    		throw new DOMException(DOMException.INVALID_STATE_ERR, msg);
    	
    	}
    	//as long as the position in the list is not negative or past the end
    	//then return the node in that position
    	if (fPostOrderListPos < 0 || fPostOrderListPos >= fPostOrderList.size() ){
            // Past the end the position does not move, so repeated calls keep returning null and
            // previousNode still returns the last node.
            return null;
    	}
    	// The position sits between nodes: nextNode returns the node at the position and then
    	// steps past it.
    	fForward = true;
        // when you return the node it moves to the next one in the list
        return fPostOrderList.get(fPostOrderListPos++);
    }
    

    /**
     * Moves the position of the iterator backwards in the set and returns
     * the node there.
     * @return The node just in front of the current position in the set 
     * 		or <code>null</code> if the position is at the start of the set.
     * @exception DOMException
     *    INVALID_STATE_ERR: If the iterator is in the detached state.
     */
    public Node previousNode() 
    		throws DOMException {
        // if the detach boolean is true throw a DOMEXception
    	if ( fDetach ){
    		String msg = DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN,
    				"INVALID_STATE_ERR",
    				null);
    		throw new DOMException(DOMException.INVALID_STATE_ERR, msg);
    	
    	}
    	// moving backwards and the current position if less than or equal to
    	//  0 or greater than the size of the list then return null
    	if (fPostOrderListPos <= 0|| fPostOrderListPos > fPostOrderList.size() ){
        	// At the start the position stays at 0, so repeated calls keep returning null.
        	return null;
    	}
    	// The position is decremented before the read, so previousNode right after nextNode
    	// returns the same node. For example, after nextNode returns list[0] the position is 1,
    	// and previousNode returns list[0] and sets it to 0.
    	fForward = false;
        // when you return the node it moves to the previous one in the list
        return fPostOrderList.get(--fPostOrderListPos);
    }

    /** Tests whether a node passes the whatToShow mask and the filter. */
    private boolean acceptNode( Node node) { 

    	if (fNodeFilter == null) {

    		// Node type n maps to mask bit 1 << (n - 1), the NodeFilter.SHOW_* layout. For
    		// example, an element (type 1) needs bit 0x1 and a text node (type 3) needs 0x4.
    		return ((fWhatToShow & (1 << (node.getNodeType() - 1))) != 0);

    	}
    	
    	// The filter is only asked when the mask passes. FILTER_SKIP and FILTER_REJECT both drop
    	// just this node: the walk still visits its children either way.
    	return ((fWhatToShow & (1 << (node.getNodeType() - 1))) != 0) && 
				(fNodeFilter.acceptNode(node) == NodeFilter.FILTER_ACCEPT);

    }

    //
    //Private methods
    //
    /**
     * Visits all children of a node before the node itself and adds the
     * accepted nodes to the post order list.
     */

    private void walkTreePostOrder( Node node){

    	// A null root leaves the list empty, so the first nextNode returns null.
    	if(node == null){
    		
    		return;
    	}
    	
    	// With expansion off, neither the entity reference itself nor anything below it enters the
    	// list.
    	if (!fEntityReferenceExpansion 
    			&& node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
    		return;
    	}

    	//save the nodelist of all its children for recursion
    	NodeList childNodes = node.getChildNodes();
    	//walk the children 
    	for (int i = 0; i < childNodes.getLength(); i++) {
    		//walk them 
    		walkTreePostOrder(childNodes.item(i));
    	}

    	//once all the children have been visited then visit the node
    	//and add it to the list if the nodefilter accepts it
    	if(acceptNode(node)){
    		//add it to the postorder data structure list
    		fPostOrderList.add(node);

    	}
    }

}
