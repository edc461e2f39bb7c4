package org.mitre.bio.phylo.dom;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * This interface has only one method, handle(). This method is invoked when an
 * Element node with registered user data (important note: The UserDataHandler
 * is registered on the Element nodes, as opposed to the User Data themselves)
 * is imported, cloned, deleted, or moved. If the data is only attached to the
 * text child-node of an Element, then handling it on the Element does no good.
 * Each event has an associated source node and beneficiary node, depending on
 * the type of event. See {@link #handle(short,String,Object,Node,Node)} for
 * more details.
 */
public class PhylogenyUserDataHandler implements UserDataHandler,
        Serializable {

	private static PhylogenyUserDataHandler phylogenyUserDataHandlerSingletonRef = null;
	
	// Implement PhylogenyUserDataHandler as a Singleton 
	public static PhylogenyUserDataHandler PhylogenyUserDataHandlerSingleton(){		
		// Created on the first call; every later call returns that same instance.
		if(phylogenyUserDataHandlerSingletonRef == null)
			phylogenyUserDataHandlerSingletonRef = new PhylogenyUserDataHandler();
		
		return phylogenyUserDataHandlerSingletonRef;
	}
	
	/**
     * This method is called whenever the node for which data was registered via
     * Node.setUserData is being removed from the document (for example via
     * appendChild() on a Document object/, or removeChild()), or copied to
     * another document (either via adoptNode(), or importNode()). This method
     * will not be called on Document objects.
     * @param operation 
     *                  This specifies the type of operation that is being
     *             performed on the node.
     * @param key 
     *            The key of the user data that was registered w/ setUserData.
     * @param data 
     *             The data for this key on the node which the UserDataHandler 
     *             has been registered on.
     * @param src   
     *              The node being imported, cloned, renamed, or adopted, OR,
     *              null if the node is being deleted.
     * @param dst   
     *              The node beneficiary of the import/clone/adopt operation.
     *              null when a node is deleted.
     */
	public void handle(short operation, String key, Object data, Node src,
            Node dst) {
		switch(operation){			
			case NODE_CLONED: // Clone event:			
				System.out.println("PhylogenyUserDataHandler for a node Clone event");
				break;
			case NODE_IMPORTED: // Import event:
				System.out.println("PhylogenyUserDataHandler: NODE_IMPORTED event with key '" + key + "'");
				// Only an import copies the data to dst; clone, adopt, rename and delete just log,
				// so this handler never moves data for them.
				importUserData(key, data, src, dst);
				break;
			case NODE_DELETED: // Delete event:
				System.out.println("PhylogenyUserDataHandler for a node Deleted event");
				break;
			case NODE_RENAMED: // Rename event:
				System.out.println("PhylogenyUserDataHandler for a node Renamed event");
				break;
			case NODE_ADOPTED: // Adopt event:
				System.out.println("PhylogenyUserDataHandler got node Adopted event");
				break;
			default:
				System.err.println("PhylogenyUserDataHandler got an Unknown event (" + Integer.toString(operation)  + ")!");
				break;
			}
	}

	private void importUserData(String key, Object data, Node src, Node dst) {
		// Registering this handler again with the copied data means a later import of dst carries
		// the data on as well.
		dst.setUserData(key, data, this);		
	}

}
