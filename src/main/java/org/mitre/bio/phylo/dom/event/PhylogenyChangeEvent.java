package org.mitre.bio.phylo.dom.event;

import java.io.Serializable;
import java.util.EventObject;

import org.mitre.bio.phylo.dom.Phylogeny;
import org.w3c.dom.Node;

/**
 * An object of this class describes a state change in a Phylogeny (a combination of
 * structure and text).
 *
 */
public class PhylogenyChangeEvent extends EventObject implements Serializable{
	
	/**
	 * Generated serial ID
	 */
	private static final long serialVersionUID = 1L;
	protected String fEventType;
	protected Node fTarget;
	protected Phylogeny fPhylo;
	
	/* Event Types */
	public static final String NODE_REMOVED = "node_removed";
	/**
	 * Event types are plain strings, so compare them with equals.
	 */
	public static final String NODE_INSERTED = "node_inserted";
	public static final String ATTR_MODIFIED = "attr_modified";
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public PhylogenyChangeEvent(Phylogeny source, Node target, String eventType){
		super(source);
		// This holds the same object as getSource(), kept with its Phylogeny type so callers need
		// no cast.
		this.fPhylo = source;
		this.fTarget = target;
		this.fEventType = eventType;		
	}
	
	/**
	 * @return the type of change described
	 */
	public String getEventType(){
		return fEventType;		
	}
	
	/**
	 * @return the Node that was changed (note that this is a Node, and will need to cast to the specific
	 * type as necessary
	 */
	public Node getTarget(){
		return fTarget;
	}
	
	/**
	 * @return the Phylogeny that contains the changed node
	 */
	public Phylogeny getPhylogeny(){
		return fPhylo;
	}
}
