package org.mitre.bio.phylo.dom;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class wrapper around one tree document, a phyloxml element holding
 * phylogeny elements. Each phylogeny element is wrapped by a Phylogeny.
 */
public class Forest {

	private DocumentImpl fDocument;

	/**
	 * The constructor is private so that instances come only from getForest, which keeps one
	 * Forest per document.
	 */
	private Forest(DocumentImpl doc) {
		fDocument = doc;
	}

	/**
	 * There is one Forest per document, kept as the single-value user data of
	 * the document element, where Phylogeny.getParentForest finds it.
	 *
	 * @param doc tree document
	 * @return the Forest of this document
	 */
	public static Forest getForest(DocumentImpl doc) {
		// This needs the Xerces classes: the no-argument getUserData is a single Xerces slot, not
		// DOM Level 3 keyed user data.
		ElementImpl docElem = (ElementImpl)doc.getDocumentElement();
		Object userData = docElem.getUserData();
		// instanceof is false for null, so the first call for a document creates and stores the
		// Forest.
		if (userData instanceof Forest) {
			return (Forest)userData;
		}
		Forest forest = new Forest(doc);
		// This replaces any other object held in the document element's slot.
		docElem.setUserData(forest);
		return forest;
	}

	/**
	 * @return Document wrapped by this Forest
	 */
	public Document getOwnerDocument() {
		return fDocument;
	}

	/**
	 * @param elem whose children are searched
	 * @param tagName of the child wanted
	 * @return first direct child element with tagName, null if none
	 */
	public static Element getFirstElementByTagName(Element elem, String tagName) {
		// Only direct children are searched, unlike getElementsByTagName. item(0) is null when
		// there is no match.
		return (Element)new ShallowNodeListImpl((NodeImpl)elem, tagName).item(0);
	}

	/**
	 * @param elem whose children are searched
	 * @param tagName of the child wanted
	 * @param deep true for the text of all descendants of the child, false for
	 *             its own text only
	 * @return text of the first direct child element with tagName, null if none
	 */
	public static String getFirstElementTextByTagName(Element elem,
		String tagName, boolean deep) {
		Element child = getFirstElementByTagName(elem, tagName);
		if (child == null) {
			return null;
		}
		if (deep) {
			// getTextContent joins the text of the child and all of its descendants.
			return child.getTextContent();
		}
		return getLocalTextContent(child);
	}

	/**
	 * @param node
	 * @return text of the node's own text children, not of its descendants
	 */
	public static String getLocalTextContent(Node node) {
		// The result is an empty string, not null, when the node has no text children.
		StringBuffer text = new StringBuffer();
		for (Node child = node.getFirstChild(); child != null;
			child = child.getNextSibling()) {
			// CDATA counts as text. Comments, processing instructions and the text of child
			// elements are left out.
			if (child.getNodeType() == Node.TEXT_NODE ||
				child.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString();
	}
}
