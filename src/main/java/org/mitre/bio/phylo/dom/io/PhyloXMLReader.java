/*
 * Parses PhyloXML from a reader with the Xerces DOM parser and wraps the parsed document in a
 * Forest. Before wrapping, cleanUpLenghts rewrites every clade's length attribute as a
 * branch/length child element. XML syntax errors surface as TreeParseException, while I/O errors
 * propagate unchanged.
 */
package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.io.AbstractFileFilter;
import org.mitre.bio.phylo.io.PhyloReader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads PhyloXML files into a Document.
 */
public class PhyloXMLReader implements PhyloReader {
	public static final String DEFAULT = "PhyloXML";
    private AbstractFileFilter fileFilter = new PhyloXMLFileFilter();
    
    /**
     * Reads through a reader and returns a new Forest populated with the PhyloXML findings.
     */
    public Forest read(BufferedReader reader) throws IOException, TreeParseException {
        try {
            DOMParser parser = new DOMParser();
            // Turning off both external entity features keeps the parser from loading external
            // general or parameter entities referenced by the input.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(reader));
            Document doc = parser.getDocument();
            // The lengths are normalized in place before getForest, so the Forest is built over
            // the rewritten tree.
            cleanUpLenghts(doc);
            return Forest.getForest((DocumentImpl)doc);
        } catch (SAXException se) {
            System.err.println(se.getMessage());
            throw new TreeParseException(se.getMessage());
        }
    }
    
    public FileFilter getFileFilter() {
    	return fileFilter;
    }
    
    public class PhyloXMLFileFilter extends AbstractFileFilter
    {
    	public PhyloXMLFileFilter()
    	{
    		super(new String[]{".xml"},"Phylo XML (*.xml)");
    	}
    }
    /**
     * Assure that if clade has @length attribute, remove it and place it
     * within a branch element.
     * 
     * @param doc
     */
    protected void cleanUpLenghts(Document doc){
        // This live NodeList stays valid while iterating, because the loop adds only branch and
        // length elements, never clades.
        NodeList nl = doc.getElementsByTagName("clade");
        
        for(int cv=0; cv<nl.getLength(); cv++){
            Element clade = (Element)nl.item(cv);
            if(clade.hasAttribute("length") ){
                String lengthAttr = clade.getAttribute("length");
                // For example, clade length="0.5" with no branch gains a branch holding length
                // 0.5.
                Element branch = Forest.getFirstElementByTagName(clade, "branch");
                
                if(branch == null){
                    branch = doc.createElement("branch");
                    clade.appendChild(branch);
                }
                
                Element length = Forest.getFirstElementByTagName(branch, "length");
                if(length == null){
                    length = doc.createElement("length");
                    branch.appendChild(length);
                    length.setTextContent(lengthAttr);
                }
                else
                    System.err.println("PhyloXMLReader.cleanUpLengths: Clade has length attribute and branch length element! Deleting attribute.");
                // The attribute is removed in both cases.
                clade.removeAttribute("length");
            }
        }
    }
}
