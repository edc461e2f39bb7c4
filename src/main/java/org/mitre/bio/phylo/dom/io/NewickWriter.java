/*
 * Writes a Phylogeny's clades as Newick text, with optional branch lengths, internal labels and
 * NHX color and width tags. The print overloads recurse from the root clade. Each clade prints its
 * direct child clades in parentheses, separated by commas; ShallowNodeListImpl skips deeper clades
 * so each is printed once. The clade's own label and suffixes follow.
 */
package org.mitre.bio.phylo.dom.io;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.PrintWriter;

import org.apache.xerces.dom.NodeImpl;
import org.mitre.bio.phylo.dom.Clade;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.dom.Phylogeny;
import org.mitre.bio.phylo.dom.ShallowNodeListImpl;
import org.w3c.dom.Element;

public class NewickWriter {
	
	private static final NewickWriter singleton = new NewickWriter();
	
	public static NewickWriter getSingleton(){
		return singleton;
	}
	      
	public void print(PrintWriter out, Phylogeny phylo, boolean printLengths, boolean printInternalLabels, boolean nhx){
		
			Element node = phylo.getRootClade();				
			print(out, phylo, node, printLengths, printInternalLabels, nhx);			
	}
	  
	public void print(PrintWriter out, Phylogeny phylo, Element node, boolean printLengths, boolean printInternalLabels, boolean nhx){
		                
            ShallowNodeListImpl snl = new ShallowNodeListImpl((NodeImpl) node, "clade");
            String name = Forest.getFirstElementTextByTagName(node, "name", false);
            
            // Print a blank label if necessary
            if(name == null) {
            	name = "";
            }
            
            // Print node children if applicable
            if(snl.getLength() != 0) {      

            	out.print("(");
                // Print the node's children
                for(int i=0; i<snl.getLength(); i++) {
                    if(i != 0) {
                        out.print(",");
                    }
                    print(out, phylo, (Element) snl.item(i), printLengths, printInternalLabels, nhx);                  
                }                        
                // Internal labels follow the closing parenthesis, as in "(A,B)X", and are dropped
                // unless printInternalLabels is set.
                out.print(")" + (printInternalLabels ? name : ""));
            }
            //if not the root clade print the nodes label and/or branch length               
            if(node != phylo.getRootClade()) {          
            	            	
                // Only leaves print their name here, because internal names are printed after the
                // closing parenthesis.
                if(snl.getLength()==0){
                	out.print(name);                	
                }
                // When the phylogeny's maximum path length is zero, every length is left out, even
                // if printLengths is set.
                if (printLengths && phylo.getMaxPathLength() != 0) {
                	out.print(":" + phylo.getCladeBranchLength(node));
                }
                
                // Nexus NHX tree comment tags 
                if(nhx && (Clade.getCladeBranchColor(node) != null || Clade.getCladeBranchStroke(node) != null)){                	
                	out.print("[&&NHX");

                	Color color = Clade.getCladeBranchColor(node);
                	if(color != null){
                		// For RGB 255, 0, 128 this prints ":C=255.0.128".
                		out.printf(":C=%d.%d.%d", color.getRed(), color.getGreen(), color.getBlue());
                	}
                	BasicStroke stroke = Clade.getCladeBranchStroke(node);
                	if(stroke != null){
                		// The cast truncates the width, so 2.7 prints ":W=2".
                		out.printf(":W=%d", (int) stroke.getLineWidth());
                	}
                	
                	out.print("]");
                	
                }
            }                 
            //if it is a root print a semi-colon
            else {
                // The root never gets a branch length or NHX tag; its semicolon ends the tree.
                out.print(";\n");
            }	
	}
}
