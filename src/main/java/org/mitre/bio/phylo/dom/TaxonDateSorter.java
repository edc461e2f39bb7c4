package org.mitre.bio.phylo.dom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clades whose dates tie keep their order in the document.
 * Used to order (clade)s in a Phylogeny_object
 * from oldest to youngest based on their dates
 * 
 */
public class TaxonDateSorter {
	public void sortAscending(Phylogeny phylo){
		
		Comparator<ElementDate> c = new TaxonDateSorter.ascendingComparator(); 
        this.sortDates(phylo, phylo.getRootClade(), c);
	}
	
	public void sortDescending(Phylogeny phylo){		
		Comparator<ElementDate> c = new TaxonDateSorter.descendingComparator();
		this.sortDates(phylo, phylo.getRootClade(), c);
		
	}
	/* recursive search for child trees to sort, called by sortAscending or sortDescending */
	private Calendar sortDates(Phylogeny phylo, Element element, Comparator<ElementDate> comparator){
		
    	
		if(element == null)
    		return null;
    	// getElementsByTagName searches all descendants, so a length of 0 means this clade has no
    	// clade below it at all.
    	NodeList nl = element.getElementsByTagName("clade");
    	
    	// Found a leaf node
    	if(nl.getLength() == 0){
    		// A leaf's date may be null, and null then becomes its sort key.
    		return phylo.getCladeDate(element); 
    	}
    	
    	// Not a leaf, so cycle through child trees to order them
    	ArrayList<ElementDate> childList = new ArrayList<ElementDate>();
    	NodeList childNL = element.getChildNodes();
    	
    	for(int i = 0;i < childNL.getLength();i++){
    		Node childNode = childNL.item(i);
    		// Only direct clade children are reordered. Other children such as name or branch keep
    		// their place, ahead of the clades appended below.
    		if(childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("clade")){
       		 	// Recursively order the child nodes
        			childList.add(new ElementDate((Element) childNode, sortDates(phylo, (Element) childNode, comparator)));    			
    		}
    	}
    	// A stable sort, so clades with equal dates are all kept, in their document order.
    	Collections.sort(childList, comparator);
    	
			// Step through the sorted nodes, calling appendChild on each one
			// Causes them to be moved to the end of the node list, and arranged by the sorted order
     	
	    Iterator<ElementDate> i = childList.iterator();   
	    // Each appendChild moves the child to the end, so after the loop the clades follow the
	    // comparator order, last in the list.
	    while(i.hasNext()){
	    		     			     	    		
	    		// appendChild removes the Element from it's prior location and moves it to the
	    		//		end of the ordered node set
	    		element.appendChild(i.next().element);
	     }
	    
	 	// Did this node have a date? If so, return it
    	Calendar cladeDate = phylo.getCladeDate(element);
    	// A clade's own date wins. Otherwise the date of the first child in sort order is used,
    	// and that date may be null.
    	if(cladeDate != null)
    		return cladeDate;
    	// Otherwise, return the child date?
    	else if(!childList.isEmpty()){
    		return childList.get(0).date;
    	}
    
    	return null;
    }
	
	// Helper class for the list that sorts Clade elements
    	private class ElementDate{
    		protected Calendar date;
    		protected Element element;
    		
    		public ElementDate(Element element, Calendar date){
    			this.element = element;
    			this.date = date;
    		}
    	}
    	
    	/**
    	 * Null dates sort before any real date, and two null dates compare equal.
    	 */
    	private class ascendingComparator implements Comparator<ElementDate>{
    		public int compare(ElementDate fst, ElementDate snd){
    			int result = 0;
    			// Both items have dates, sort chronologically
    			if(fst.date != null  && snd.date != null){
    				result = fst.date.compareTo(snd.date);
    			}
    			// Both have null dates           	
    			else if(fst.date == null && snd.date == null){
    				result = 0; 
    			}
    			else if(fst.date == null){
    				result = -1;
    			}
    			else
    				result = 1;	
    				
    			return result;
    		}
    	}
    
    	private class descendingComparator extends ascendingComparator{
    		public int compare(ElementDate fst, ElementDate snd){
    			// Reversing the ascending order also moves null dates after all real dates.
    			return -1 * super.compare(fst, snd); 
    		}
    	}
}
