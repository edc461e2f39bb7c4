package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.mitre.bio.phylo.dom.Forest;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * This class takes a String and walks it into Phyloxml trees, returning a LinkedList
 * of Forest.
 */
public class PhyloStringReader {
    
	/**
	 * Parses a PhyloXML string.
	 * 
	 * @param xml the PhyloXML string
	 * @return LinkedList<Forest>, empty if the string couldn't be parsed
	 */
    public LinkedList<Forest> readTreeString(String xml) {
        // Errors are not thrown. They are shown in a dialog and the list is returned empty.
        LinkedList<Forest> forestList = new LinkedList<Forest>();
        try {
            // takes Phyloxml now
            BufferedReader br = new BufferedReader(new StringReader(xml));
            DOMParser parser = new DOMParser();
            // External entities are turned off, so the parser does not load outside resources
            // named in the string.
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.parse(new InputSource(br));
            Document doc = parser.getDocument();
            Forest f = Forest.getForest((DocumentImpl)doc);
            
            if(f != null){
                // this is a new Forest
                // we have to set the userData hashmap for bookkeeping
                DocumentImpl docImpl = (DocumentImpl) f.getOwnerDocument();
                // User data is only set if the document has none. It marks the forest as coming
                // from a string.
                HashMap userData = (HashMap) docImpl.getUserData();
                if (userData == null) {
                	userData = new HashMap();
                	userData.put("file", "string");
                	userData.put("file_name", "Forest");
                	docImpl.setUserData(userData);
                }
                forestList.add(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Modal dialog with no parent. It blocks until dismissed and needs a display.
            JOptionPane.showMessageDialog(null,
                    "While parsing XML string '" + xml
                            + "' got this error\n '" + e.getMessage() + "'!",
                    "Error", JOptionPane.ERROR_MESSAGE);
        }
        return forestList;
    }
}
