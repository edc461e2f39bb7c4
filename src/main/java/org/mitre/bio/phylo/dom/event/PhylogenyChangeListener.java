package org.mitre.bio.phylo.dom.event;

import java.util.EventListener;

/**
 * This Represents the ways in which a phylogeny sending this event has 
 * been modified, which can be done by changing one or more Clades (though 
 * not all Clade modification will constitute changes in the Phylogeny).
 *
 *@TODO Need listener support for
 *	Labels
 *		- change text
 *		- change style
 *		- change position
 *		- add label
 *		- remove label
 *	Clades
 *		- moving clades
 */
public interface PhylogenyChangeListener extends EventListener {
	/**
	 * getEventType on the event tells which PhylogenyChangeEvent constant applies.
	 */
	public void phylogenyChanged(PhylogenyChangeEvent evt);

}
