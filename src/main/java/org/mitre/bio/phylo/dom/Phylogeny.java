package org.mitre.bio.phylo.dom;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.EventListenerList;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.NodeImpl;
import org.apache.xerces.dom.NodeIteratorImpl;
import org.mitre.bio.phylo.dom.event.PhylogenyChangeEvent;
import org.mitre.bio.phylo.dom.event.PhylogenyChangeListener;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Class wrapper around DOM Element to represent Nex phylogeny
 * This class is used for doing calculations and extracting data by the
 * Forest class.  This object is not meant to store state.
 *
 */
public class Phylogeny implements EventListener, Serializable {

	private static final long serialVersionUID = 1L;
	private static String PHYLOGENY_USER_DATA = "phylogeny_user_data";
	// Leaf count is calculated and stored.
		/* this leaf count is for the whole tree */
	private static String LEAF_COUNT_INTEGER = "leaf_count_integer";
	// Clade weight is calculated and stored.
		/* is just the sum of this clades children weights */
	private static String CLADE_WEIGHT_INTEGER = "clade_weight_integer";
	// Clade count is calculated and stored.
		/* is the order number that this clade occurs within this tree
		   depth first ordered */
	private static String CLADE_COUNT_INTEGER = "clade_count_integer";
	// Clade depth is calculated and stored.
		/* is the number of clade levels below this clade within this tree.
		   a leaf clade is 0 */
	private static String CLADE_DEPTH_INTEGER = "clade_depth_integer";
	// The path length of a clade is calculated and stored.
		/* is the distance of the path from this clade up to the root
		   of the tree as calculated by the distance of the branch lengths */
	private static String CLADE_PATH_LENGTH_DOUBLE = "clade_path_length_double";
	// The max path length of a tree is calculated and stored.
		/* is the largest distance from the root clade of the tree
		   to the farthest of all the terminal clades */
	private static String CLADE_MAX_PATH_LENGTH_DOUBLE =
		"clade_max_path_length_double";
	// The max clade depth of a tree is calculated and stored.
		/* is the largest level in the tree.  i.e. the longest string of
		   parent clades, starting with this one, which eventually will
		   have descendants to the terminal clades */
	private static String CLADE_MAX_DEPTH_INTEGER = "clade_max_depth_integer";
	// Is ultrameric is calculated and stored.
		/* a simple test to determine if the sum of the branches from
		   a given clade to all of its descendant clade is the same
		   for a given subtree of for the whole tree */
	private static String IS_ULTRAMERIC_BOOLEAN = "is_ultrameric_boolean";

// Public tag name identifiers
	public static String LEAF_IDENTIFIER = "isLeaf";
	public static final String CLADE_BRANCH_IDENTIFIER = "branch";
	public static final String CLADE_BRANCH_LENGTH_IDENTIFIER = "length";
	public static final String CLADE_NAME_IDENTIFIER = "name";
	public static final String CLADE_IDENTIFIER = "clade";
	public static final String PHYLOGENY_NAME_IDENTIFIER = "name";
	public static final String PHYLOGENY_DESCRIPTION_IDENTIFIER = "description";
	public static final String SAMPLE_NAME_IDENTIFIER = "sample";
	public static final String SAMPLE_DATE_TIME_IDENTIFIER = "date";
	public static final String TREE_SIZE = "size";

	private ElementImpl fPhylogeny = null;
	private PhylogenyUserDataHandler fUserDataHandler = null;

	private int fChanges = 0;

	// filters for clade ONLY
	private ElementNodeFilter fCladeElementFilter =
		new ElementNodeFilter(CLADE_IDENTIFIER);

	// filters for id attributes
	private AttributeNodeFilter fIdAttributeFilter =
		new AttributeNodeFilter("id");

	private String fLocalPhylogenyName;
	private Map<Element, Clade> fClades;

	// EventListenerList
	private EventListenerList fEventListenerList;

	/**
	 * @param phylogeny to wrap with this class
	 */
	public Phylogeny(Element phylogeny) {
		if (!phylogeny.getTagName().equalsIgnoreCase("phylogeny")) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'phylogeny' argument.");
		}
		this.fPhylogeny = (ElementImpl)phylogeny;
		// Stores this wrapper on the element through the Xerces single-value user data.
		fPhylogeny.setUserData(this);
		fLocalPhylogenyName = null;
		fClades = new HashMap<Element, Clade>();

		// Get a singleton for the user data handler
		fUserDataHandler = PhylogenyUserDataHandler.
			PhylogenyUserDataHandlerSingleton();
		// Every cached value for this tree lives in this map on the phylogeny element. Clade
		// values live in maps on each clade element under the same key.
		fPhylogeny.setUserData(PHYLOGENY_USER_DATA,
			new HashMap(), fUserDataHandler);

		// Listens for mutation events so that cached values can be dropped and
		// PhylogenyChangeListeners notified.
		fPhylogeny.addEventListener("DOMNodeInserted", this, false);
		fPhylogeny.addEventListener("DOMAttrModified", this, false);
		fPhylogeny.addEventListener("DOMNodeRemoved",  this, false);

		fEventListenerList = new EventListenerList();
	}

	/**
	 * @return element wrapped by this Phylogeny class
	 */
	public Element getPhylogenyElement() {
		return fPhylogeny;
	}

	/**
	 * a clade is a logical representation, it can be as many or as few elements
	 * as is required to represent a clade
	 *
	 * @param cladeElem
	 * @return clade that contains cladeElem
	 */
	public Clade getClade(Element cladeElem) {
		// One Clade wrapper is kept per element, so repeated calls return the same instance.
		if (fClades.containsKey(cladeElem)) {
			return fClades.get(cladeElem);
		} else {
			Clade clade = new Clade(cladeElem);
			fClades.put(cladeElem, clade);
			return clade;
		}
	}

	/**
	 * return the clade who's clade element has an id equal
	 * to the passed id
	 * 
	 * @param id placed on id attribute of some clades
	 * @return clade with given id
	 */
	public Clade getCladeById(String id) {
		// Scans the clades below the phylogeny and returns the first whose "id" attribute has a
		// matching value. Attributes are not children in the DOM, so they are read off each clade.
		// Returns null when none matches.
		NodeIterator iter = new NodeIteratorImpl(
			(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
			NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
		Element clade;
		while((clade = (Element)iter.nextNode()) != null) {
			Attr attr = clade.getAttributeNode("id");
			if (attr == null) {
				continue;
			}
			if(attr.isId()) {
				System.out.println("Phylogeny.getCladeById: id attribute is an ID");
			}
			Element elem = attr.getOwnerElement();
			if (elem != null &&
				elem.getTagName().equalsIgnoreCase(Phylogeny.CLADE_IDENTIFIER) &&
				attr.getValue().equals(id)) {
				// found a clade that matches the id
				return getClade(elem);
			}
		}
		return null;
	}

	/**
	 * @return number of changes applied to this tree since its creation
	 */
	public int getDocumentChanges() {
		return fChanges;
	}

	/**
	 * @param name new user selected name for phylogenic tree
	 */
	public void setLocalPhylogenyName(String name) {
		fLocalPhylogenyName = name;
	}

	/**
	 * @param name Name set on tree element, null removes the name element
	 */
	public void setPhylogenyName(String name) {
		// The local name is overwritten too, so toString falls back to it once the name element is
		// removed.
		fLocalPhylogenyName = name;
		Element nameElement =
			Forest.getFirstElementByTagName(fPhylogeny, Phylogeny.PHYLOGENY_NAME_IDENTIFIER);

		DocumentImpl doc = (DocumentImpl)fPhylogeny.getOwnerDocument();
		if (name == null) {
			if (nameElement == null) {
				return;
			} else {
				nameElement.getParentNode().removeChild(nameElement);
			}
		}
		// With a null name this is reached only after removal. The name element is then looked up
		// from before the removal and is non-null, so setTextContent(null) is called on the
		// detached node.
		if (nameElement == null) {
			Element addName = doc.createElement(Phylogeny.PHYLOGENY_NAME_IDENTIFIER);
			addName.setTextContent(name);
			// A new name element is placed as the first child of the phylogeny.
			fPhylogeny.insertBefore(addName, fPhylogeny.getFirstChild());
		} else {
			nameElement.setTextContent(name);
		}
	}

	/**
	 * @return the description of this tree, No description if not found
	 */
	public String getDescription() {
		String desc = Forest.getFirstElementTextByTagName(fPhylogeny,
			Phylogeny.PHYLOGENY_DESCRIPTION_IDENTIFIER, false);

		if (desc == null) {
			desc = "No description";
		}

		return desc;
	}

	/**
	 * @param The description for this tree, null for no description
	 */
	public void setDescription(String desc) {
		Element elem = Forest.getFirstElementByTagName(fPhylogeny,
			Phylogeny.PHYLOGENY_DESCRIPTION_IDENTIFIER);
		// A null description removes the element, if there is one.
		if (desc == null) {
			if (elem != null) {
				fPhylogeny.removeChild(elem);
			}
		} else {
			if (elem == null) {
				elem = fPhylogeny.getOwnerDocument().
						createElement(Phylogeny.PHYLOGENY_DESCRIPTION_IDENTIFIER);
				fPhylogeny.appendChild(elem);
			}
			elem.setTextContent(desc);
		}
	}

	/**
	 * @return true if this is a rooted tree, false for un-rooted.  true if
	 *		         no or some other data;
	 */
	public boolean isRooted() {
		String rootedAttrStr = fPhylogeny.getAttribute("rooted");
		// Only a "rooted" attribute equal to "false", ignoring case, means unrooted. An absent
		// attribute yields "" and so counts as rooted.
		if (rootedAttrStr.equalsIgnoreCase("false")) {
			return false;
		}
		return true;
	}

	/**
	 * @param clade which is being tested to be a leaf or not
	 * @return true if this clade is a leaf, false otherwise
	 */
	public boolean isCladeLeaf(Element clade) {
		if (clade == null) {
			throw new IllegalArgumentException("null given 'clade' argument.");
		} else if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}
		HashMap userData = getUserData(clade);
		// Leaf flags are recomputed for every clade when the tree-level flag is missing, which
		// happens after syncCladeData clears it, or when this clade has no flag yet.
		if (!userDataContainsKey(fPhylogeny, LEAF_IDENTIFIER) ||
			userData == null || !userData.containsKey(LEAF_IDENTIFIER)) {
			NodeIterator preOrderIter = new NodeIteratorImpl(
				(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
				NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
			ElementImpl curElem;
			while((curElem = (ElementImpl)preOrderIter.nextNode()) != null) {
				userData = getUserData(curElem);
				if (userData == null) {
					userData = new HashMap();
					setUserData(curElem, userData);
				}
				NodeList nl = curElem.getElementsByTagName(CLADE_IDENTIFIER);
				// A clade is a leaf when it has no clade elements anywhere below it.
				if (nl.getLength() == 0) {
					userData.put(LEAF_IDENTIFIER, new Boolean(true));
				} else {
					userData.put(LEAF_IDENTIFIER, new Boolean(false));
				}
			}
			// Tree-level marker meaning all leaf flags are current. Its value is not read.
			setUserData(fPhylogeny, LEAF_IDENTIFIER, new Boolean(true));
		}
		return (Boolean)getUserData(clade, LEAF_IDENTIFIER);
	}

	/**
	 * @return number of leaf cladesin this tree
	 */
	public int leafCount() {
		if (!userDataContainsKey(fPhylogeny, LEAF_COUNT_INTEGER)) {
			int leafCount = 0;
			// Iteration starts at the root clade, so clades outside it are not counted.
			NodeIterator preOrderIter = new NodeIteratorImpl(
				(DocumentImpl)fPhylogeny.getOwnerDocument(), getRootClade(),
				NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
			Element curElem;
			while((curElem = (Element)preOrderIter.nextNode()) != null) {
				if (isCladeLeaf(curElem)) {
					leafCount++;
				}
			}
			setUserData(fPhylogeny, LEAF_COUNT_INTEGER, Integer.valueOf(leafCount));
			return leafCount;
		} else {
			// return stored value
			return (Integer)getUserData(fPhylogeny, LEAF_COUNT_INTEGER);
		}
	}

	/**
	 * @param clade for which weight is desired
	 * @return the number of leaf clades that are attached to this clade
	 */
	public int getCladeWeight(Element clade) {
		if (clade == null) {
			throw new IllegalArgumentException("null given 'clade' argument.");
		} else if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}
		HashMap userData = getUserData(clade);
		// Weights are calculated for the whole tree at once. The tree-level key only marks that
		// the pass ran, and its value 0 is never returned.
		if (!userDataContainsKey(fPhylogeny, CLADE_WEIGHT_INTEGER) ||
			userData == null || !userData.containsKey(CLADE_WEIGHT_INTEGER)) {
			// count and weight all clades
			// starting with the root clade
			calculateCladeNumberAndWeight((ElementImpl)getRootClade(),
				new LinkedList<Element>());
			// The calculation may have created this clade's map, so it is looked up again if it
			// was absent before.
			if (userData == null) {
				userData = getUserData(clade);
			}
			// mark that these have been counted and weighted
			setUserData(fPhylogeny, CLADE_WEIGHT_INTEGER, Integer.valueOf(0));
		}
		return (Integer)userData.get(CLADE_WEIGHT_INTEGER);
	}

	/**
	 * @param clade for which depth is desired
	 * @return the depth of this clade, 0 means a leaf clade
	 */
	public int getCladeDepth(Element clade) {
		if (clade == null) {
			throw new IllegalArgumentException("null given 'clade' argument.");
		} else if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}

		if (!userDataContainsKey(fPhylogeny, CLADE_DEPTH_INTEGER) ||
			!userDataContainsKey(clade, CLADE_DEPTH_INTEGER)) {
			calculateCladeDepths();
		}
		return (Integer)getUserData(clade, CLADE_DEPTH_INTEGER);
	}

	/**
	 * @param clade for which you want its path length
	 * @return path length of this branch from the root clade
	 */
	public double getCladePathLength(Element clade) {
		if (clade == null) {
			throw new IllegalArgumentException("null given 'clade' argument.");
		} else if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}
		HashMap userData = getUserData(clade);
		if (!userDataContainsKey(fPhylogeny, CLADE_PATH_LENGTH_DOUBLE) ||
			userData == null || !userData.containsKey(CLADE_PATH_LENGTH_DOUBLE)) {
			calculateCladePathLengths();
			
			if (userData == null) {
				userData = getUserData(clade);
			}
			// mark that the path lengths have been calculated
			setUserData(fPhylogeny, CLADE_PATH_LENGTH_DOUBLE, Double.valueOf(0.0));
		}
		return (Double)userData.get(CLADE_PATH_LENGTH_DOUBLE);
	}

	/**
	 * @return max depth of this tree, 0 means no clade has child clades
	 */
	public int getMaxCladeDepth() {
		if (!userDataContainsKey(fPhylogeny, CLADE_MAX_DEPTH_INTEGER)) {
			calculateCladeDepths();
		}
		return (Integer)getUserData(fPhylogeny, CLADE_MAX_DEPTH_INTEGER);
	}

	/**
	 * @return max path length of this tree
	 */
	public double getMaxPathLength() {
		if (!userDataContainsKey(fPhylogeny, CLADE_MAX_PATH_LENGTH_DOUBLE)) {
			calculateCladePathLengths();
		}
		return (Double)getUserData(fPhylogeny, CLADE_MAX_PATH_LENGTH_DOUBLE);
	}

	/**
	 * @param clade
	 * @return date that this clade was collected or life and if it was
	 *         collected from a sample
	 */
	public Calendar getCladeDate(Element clade) throws IllegalArgumentException{
		if (clade == null) {
			throw new IllegalArgumentException(
				"null given for 'clade' argument.");
		}
		if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}

		Element sampleE = Forest.getFirstElementByTagName(clade,
			SAMPLE_NAME_IDENTIFIER);
		if (sampleE == null) {
			return null;
		}
		Element collectionE = Forest.getFirstElementByTagName(sampleE,
			SAMPLE_DATE_TIME_IDENTIFIER);
		if (collectionE == null) {
			return null;
		}
		String collectionDate = Forest.getLocalTextContent(collectionE);

		DatatypeFactory datatypeFactory;
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch(DatatypeConfigurationException e) {
			e.printStackTrace();
			return null;			// havn't figured this out yet
		}

		XMLGregorianCalendar xmlCal;

		try {
			// Expects the lexical form of an XML Schema date or dateTime.
			xmlCal = datatypeFactory.newXMLGregorianCalendar(collectionDate);
		} catch (IllegalArgumentException iae) {
			System.err.println(
				"Phylogeny.getCaldeDate: Illegal date formate '"+
				collectionDate + "'");
			return null;
		}
		return xmlCal.toGregorianCalendar();
	}

	/**
	 * @param elem which to follow the parent path of
	 * @param name of the type of parent you are searching for
	 * @return the parent element of given elem which has name
	 */
	public Element getParentElementByTagName(Element elem, String name) {
		boolean found = false;
		Node parentNode = elem.getParentNode();

		// The search stops at the phylogeny element, so it never returns the phylogeny itself or
		// anything above it.
		while(!found && parentNode != null && parentNode != fPhylogeny) {
			if (parentNode.getNodeType() == Node.ELEMENT_NODE
				&& parentNode.getNodeName().equalsIgnoreCase(name)) {
				found = true;
			} else {
				parentNode = parentNode.getParentNode();
			}
		}
		if (found) {
			return (Element)parentNode;
		}

		return null;
	}

	/**
	 * @return Forest that contains this Phylogeny or null if none
	 */
	public Forest getParentForest() {
		Document doc = fPhylogeny.getOwnerDocument();
		ElementImpl docElem = (ElementImpl)doc.getDocumentElement();
		Object userData = docElem.getUserData();

		if (userData instanceof Forest) {
			return (Forest)userData;
		} else {
			return null;
		}
	}

	/**
	 * @return Document which owns this Phylogeny
	 */
	public Document getOwnerDocument() {
		return fPhylogeny.getOwnerDocument();
	}

	/**
	 * Root phylogeny is the argument that was passed to the constructor
	 * @return Element that is the current Phylogeny which are storing
	 */
	public Element getRootPhylogeny() {
		return fPhylogeny;
	}

	/**
	 * @return the root clade of this tree, null if there is no clades in tree
	 */
	public Element getRootClade() {
		// First "clade" in document order below the phylogeny, which is the outermost one.
		NodeList nl = fPhylogeny.getElementsByTagName(CLADE_IDENTIFIER);
		if (nl.getLength() > 0) {
			return (Element)nl.item(0);
		} else {
			return null;
		}
	}

	/**
	 * @param clade
	 * @return length of its branch, 0 if no branch to this clade
	 */
	public double getCladeBranchLength(Element clade) {
		Double branchLength;
		if (clade == null) {
			throw new IllegalArgumentException("null given 'clade' argument.");
		}
		if (!clade.getTagName().equalsIgnoreCase(CLADE_IDENTIFIER)) {
			throw new IllegalArgumentException(
				"Wrong tag type for 'clade' argument.");
		}

		Element branch = Forest.getFirstElementByTagName(clade,
			CLADE_BRANCH_IDENTIFIER);
		if (branch == null) {
			branchLength = 0.0;
		} else {
			Element length = Forest.getFirstElementByTagName(branch,
				CLADE_BRANCH_LENGTH_IDENTIFIER);
			if (length == null) {
				branchLength = 0.0;
			} else {
				branchLength = Double.valueOf(
					length.getTextContent().trim());
			}
		}
		// Negative branch lengths are treated as 0. A length that is not numeric throws
		// NumberFormatException from Double.valueOf.
		if (branchLength < 0) {
			branchLength = 0.0;
		}
		return branchLength;
	}

	/**
	 * a simple test to determine if the sum of the branches from
	 * given clade to all of its decendends clades is the same
	 * distance.  This tree is clock is ultrametric.
	 *
	 * @return true if this tree is ultrameric, false otherwise
	 */
	public boolean isUltrameric() {
		if (!userDataContainsKey(fPhylogeny, IS_ULTRAMERIC_BOOLEAN)) {
			boolean mUltrameric = true;
			// loop through all clades and compare the distance
			// from clade to root with max distance of tree
			NodeIterator preOrderIter = new NodeIteratorImpl(
				(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
				NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
			ElementImpl curElem;
			
			// Only terminal clades are compared with the maximum. Any leaf whose distance from the
			// root differs from the maximum by more than 0.0001 ends the scan with false.
			while((curElem = (ElementImpl)preOrderIter.nextNode()) != null && mUltrameric) {
				if (!isCladeLeaf(curElem)) {
					continue;
				}
				double diff = this.getMaxPathLength() -
					getCladePathLength(curElem);
				mUltrameric = Math.abs(diff) <= 0.0001;
			}

			setUserData(fPhylogeny, IS_ULTRAMERIC_BOOLEAN, mUltrameric);
		}
		return ((Boolean)getUserData(fPhylogeny, IS_ULTRAMERIC_BOOLEAN)).booleanValue();
	}

	/**
	 * traverse entire tree and find clades with given name properites
	 *
	 * @param name which to test for
	 * @param regex is true if name is to be treated a regular expression
	 * @param ignoreCase is true if the test of name is to be case insensitive
	 * @param contains is true if the test of name is to be a substring          
	 * @return list of clades that match name
	 */
	public List<Element> findCladesWithName(String name, boolean regex,
		boolean ignoreCase, boolean contains) {

		List<Element> cladeL = new LinkedList<Element>();
		String cname;

		Pattern p = null;
		// In regex mode the whole name must match and the contains flag is ignored.
		if (regex) {
			if (ignoreCase) {
				p = Pattern.compile(name, Pattern.CASE_INSENSITIVE);
			} else {
				p = Pattern.compile(name);
			}
		}
		NodeList nl = fPhylogeny.getElementsByTagName(CLADE_NAME_IDENTIFIER);
		for (int i = 0; i < nl.getLength(); i++) {
			boolean match = false;
			cname = Forest.getLocalTextContent(nl.item(i));
			if (regex) {
				Matcher m = p.matcher(cname);
				match = m.matches();
			} else if (contains) {
				if (ignoreCase) {
					match = cname.toUpperCase().contains(name.toUpperCase());
				} else {
					match = cname.contains(name);
				}
			} else {
				if (ignoreCase) {
					match = name.equalsIgnoreCase(cname);
				} else {
					match = name.equals(cname);
				}
			}
			if (match) {
				// The clade is taken to be the parent of the matching name element. Phylogeny name
				// elements also match when their text fits.
				Node parentNode = nl.item(i).getParentNode();
				if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
					cladeL.add((Element)parentNode);
				} else {
					System.err.println("Phylogeny.findCladesWithName: "
						+ "Parent of clade name is not an Element");
				}
			}
		}
		return cladeL;
	}

	/**
	 * @param listener 
	 */
	public void addPhylogenyChangeListener(PhylogenyChangeListener listener) {
		fEventListenerList.add(PhylogenyChangeListener.class, listener);
	}

	/**
	 * @param listener
	 */
	public void removePhylogenyChangeListener(PhylogenyChangeListener listener) {
		fEventListenerList.remove(PhylogenyChangeListener.class, listener);
	}

	/**
	 * @param listener
	 * @return true if given listener is in the list of this EventListenerList,
	 */
	public boolean hasListener(EventListener listener) {
		// The array holds classes and listeners side by side, so only the listener entries can
		// match.
		List list = Arrays.asList(fEventListenerList.getListenerList());
		return list.contains(listener);
	}

	/**
	 * @param evt
	 */
	protected void notifyEventListeners(PhylogenyChangeEvent evt) {
		if (evt == null) {
			return;
		}
		Object[] listeners = fEventListenerList.getListenerList();
		// EventListenerList stores pairs of class and listener. Walking backwards notifies the
		// most recently added listener first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i] == PhylogenyChangeListener.class) {
				((PhylogenyChangeListener)listeners[i+1]).phylogenyChanged(evt);
			}
		}
	}

	/*--------------------------------------------------------*/
	// user data method

	/**
	 * @param node
	 * @param key
	 * @return userData if exists for key in tree for given node,
	 *                      false for any circumstance
	 */
	private boolean userDataContainsKey(Node node, String key) {
		HashMap userData = getUserData(node);
		if (userData != null) {
			return userData.containsKey(key);
		}
		return false;
	}

	/**
	 * @param node
	 * @param key
	 * @return userData if exists for key in tree for given node
	 */
	private Object getUserData(Node node, String key) {
		HashMap userData = getUserData(node);
		if (userData != null) {
				return userData.get(key);
		}
		return null;
	}

	/**
	 * @param node
	 * @param key
	 * @param value
	 * @return old value for this key and node
	 */
	private Object setUserData(Node node, String key, Object value) {
		// Creates and attaches the cache map on first use, so callers need not check for it.
		HashMap userData = getUserData(node);
		if (userData == null) {
			userData = new HashMap();
			setUserData(node, userData);
		}
		return userData.put(key, value);
	}

	/**
	 * @param node
	 * @return all userData for given Node
	 */
	private HashMap getUserData(Node node) {
		return (HashMap)((NodeImpl)node).getUserData(PHYLOGENY_USER_DATA);
	}

	/**
	 * store given data in the document
	 *
	 * @param node
	 * @param data
	 */
	private void setUserData(Node node, HashMap data) {
		((NodeImpl)node).setUserData(PHYLOGENY_USER_DATA, data,
							   fUserDataHandler);
	}

/*--------------------------------------------------------*/

	/**
	 * calculates the number of terminal clades that are attached
	 * to this clade via branchs.  This calculation is done from
	 * leaf to root.
	 * This method also calculates each clades number
	 * there are numbered depth first from the root of the tree
	 *
	 * @param currentElem is the position of the current clade that
	 *            is being numbered and weighted
	 * @param path the clades already numbered, currentElem is appended to it
	 */
	private void calculateCladeNumberAndWeight(ElementImpl currentElem,
		LinkedList<Element> path) {
		HashMap userData;
		if (currentElem != null) {
			path.add(currentElem);

			userData = getUserData(currentElem);
			if (userData == null) {
				userData = new HashMap();
				setUserData(currentElem, userData);
			}
			// The count is the path size after appending, so numbering is 1-based in depth-first
			// pre-order. The root is 1 and its first child is 2. The same list is shared across
			// recursion so the numbering continues through siblings.
			userData.put(CLADE_COUNT_INTEGER, path.size());
			// Leaves weigh 1. An inner clade weighs the sum of its direct child clades' weights,
			// computed after recursing into each child.
			if (isCladeLeaf(currentElem)) {
				userData.put(CLADE_WEIGHT_INTEGER, 1);
			} else {
				int childWeights = 0;
				HashMap childData;
				Node childNode;
				NodeList childNL = currentElem.getChildNodes();
				for (int childIndex = 0; childIndex < childNL.getLength(); childIndex++) {
					childNode = childNL.item(childIndex);
					if (childNode.getNodeType() == Node.ELEMENT_NODE &&
						childNode.getNodeName().equals(CLADE_IDENTIFIER)) {
						calculateCladeNumberAndWeight((ElementImpl)childNode, path);
						childData = getUserData(childNode);
						// After the recursive call the child always has a map with a weight, since
						// the call above stores one.
						if (childData.containsKey(CLADE_WEIGHT_INTEGER)) {
							childWeights += (Integer)childData.get(CLADE_WEIGHT_INTEGER);
						} else {
							System.err.println("Child Clade missing Weight!");
						}
					}
				}
				userData.put(CLADE_WEIGHT_INTEGER, childWeights);
			}
		}
	}

	/**
	 * calculates the depth of each clade, the number of clade levels
	 * below it, and the max depth of the tree.
	 * This is an expensive transaction.
	 *
	 */
	private void calculateCladeDepths() {
		HashMap userData;

		int depth = 0;
		NodeIterator preOrderIter = new NodeIteratorImpl(
			(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
			NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
		ElementImpl curElem;
		// First initialize all of the uaerdata with a default value
		while ((curElem = (ElementImpl)preOrderIter.nextNode()) != null) {
			userData = getUserData(curElem);
			if (userData == null) {
				userData = new HashMap();
				setUserData(curElem, userData);
			}
			userData.put(CLADE_DEPTH_INTEGER, 0);
		}
		// loop through all clades in this tree and raise the depth of
		// each ancestor to the number of levels between them
		preOrderIter = new NodeIteratorImpl(
			(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
			NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);

		// Second pass: each clade walks up its ancestors. The parent one level up gets at least 1,
		// the next at least 2, and so on. For a chain root>a>leaf, the leaf raises a to 1 and root
		// to 2.
		while((curElem = (ElementImpl)preOrderIter.nextNode()) != null) {
			int count = 1;
			ElementImpl parentElem = (ElementImpl)curElem.getParentNode();
			while(parentElem != null && parentElem != fPhylogeny) {
				HashMap parentUserData = getUserData(parentElem);
				// This cast is safe only because the first pass gave every clade a depth of 0.
				// Non-clade ancestors between clades would have no depth entry, and the unboxing
				// would fail.
				int parentDepth = (Integer)parentUserData.get(CLADE_DEPTH_INTEGER);
				if (count > parentDepth) {
					parentUserData.put(CLADE_DEPTH_INTEGER, count);
					if (count > depth) {
						depth = count;
					}
				}
				count++;
				parentElem = (ElementImpl)parentElem.getParentNode();
			}
		}
		// The same maximum is stored under two keys. getCladeDepth checks CLADE_DEPTH_INTEGER on
		// the phylogeny as its "already computed" flag.
		setUserData(fPhylogeny, CLADE_MAX_DEPTH_INTEGER, Integer.valueOf(depth));
		setUserData(fPhylogeny, CLADE_DEPTH_INTEGER, Integer.valueOf(depth));
	}

	/**
	 * calculates the distance of branches from given clade up to
	 * the root of the tree this is am expensive transaction.
	 * This method also sets the max path length of the tree.
	 *
	 */
	private void calculateCladePathLengths() {
		HashMap userData;
		ElementImpl curElem;

		double maxPathLength = 0;
		NodeIterator preOrderIter = new NodeIteratorImpl(
			(DocumentImpl)fPhylogeny.getOwnerDocument(), fPhylogeny,
			NodeFilter.SHOW_ELEMENT, fCladeElementFilter, true);
		ElementImpl rootClade = (ElementImpl)getRootClade();
		userData = getUserData(rootClade);
		if (userData == null) {
			userData = new HashMap();
			setUserData(rootClade, userData);
		}
		// The root's path length is its own branch length, not 0. A root with length 2 gives every
		// child a length of 2 plus the child's branch.
		userData.put(CLADE_PATH_LENGTH_DOUBLE, getCladeBranchLength(rootClade));
		setUserData(rootClade, CLADE_PATH_LENGTH_DOUBLE,
			Double.valueOf(getCladeBranchLength(rootClade)));

		// skip the root clade, its path length is already set
		curElem = (ElementImpl)preOrderIter.nextNode();
		while((curElem = (ElementImpl)preOrderIter.nextNode()) != null) {
			ElementImpl parElem = (ElementImpl)curElem.getParentNode();

			userData = getUserData(curElem);
			HashMap parentData = getUserData(parElem);
			if (userData == null) {
				userData = new HashMap();
				setUserData(curElem, userData);
			}
			// Pre-order guarantees the parent was visited first, so its path length is already
			// stored. This holds only when each clade's DOM parent is itself a clade.
			double pathLength = (Double)parentData.get(CLADE_PATH_LENGTH_DOUBLE);
			pathLength += getCladeBranchLength(curElem);

			if (curElem != getRootClade()) {
				userData.put(CLADE_PATH_LENGTH_DOUBLE, pathLength);
			}
			
			// The root's own path length is never compared here, so a tree with only a root clade
			// reports a maximum of 0.
			if (pathLength > maxPathLength) {
				maxPathLength = pathLength;
			}
		}
		setUserData(fPhylogeny, CLADE_MAX_PATH_LENGTH_DOUBLE, Double.valueOf(maxPathLength));
	}

	private String[] cladeSyncList = {LEAF_COUNT_INTEGER, LEAF_IDENTIFIER,
		CLADE_MAX_PATH_LENGTH_DOUBLE, CLADE_PATH_LENGTH_DOUBLE,
		CLADE_MAX_DEPTH_INTEGER, CLADE_DEPTH_INTEGER, CLADE_WEIGHT_INTEGER, IS_ULTRAMERIC_BOOLEAN};

	private void syncCladeData() {
		HashMap userData = getUserData(fPhylogeny);
		if (userData == null) {
			return;
		}
		for (int i = 0; i < cladeSyncList.length; i++) {
			userData.remove(cladeSyncList[i]);
		}
	}

	/**
	 * implementation of org.w3c.dom.events.EventListener
	 * @param Event to be handled
	 */
	public void handleEvent(Event evt) {
		// Counts every DOM mutation event delivered to this listener, including those of types
		// that get no phylogeny event further down.
		fChanges++;

		Node evtNode = (Node)evt.getTarget();
		// A text node counts as the element that holds it, such as the text of a "length".
		String nodeName = evtNode.getNodeType() == Node.TEXT_NODE ?
			evtNode.getParentNode().getNodeName() : evtNode.getNodeName();

		// Only events whose target is named "clade", "branch" or "length" drop the cached values.
		// A change to a "name" element does not drop them.
		if (nodeName.equalsIgnoreCase(CLADE_IDENTIFIER) ||
			nodeName.equalsIgnoreCase(CLADE_BRANCH_IDENTIFIER) ||
			nodeName.equalsIgnoreCase(CLADE_BRANCH_LENGTH_IDENTIFIER)) {
			syncCladeData();
		}
		
		String phyloEvtType = null;
		String domEvtType = evt.getType();
		if (domEvtType.equals("DOMNodeInserted")) {
			phyloEvtType = PhylogenyChangeEvent.NODE_INSERTED;
		} else if (domEvtType.equals("DOMNodeRemoved")) {
			phyloEvtType = PhylogenyChangeEvent.NODE_REMOVED;
		} else if (domEvtType.equals("DOMAttrModified")) {
			phyloEvtType = PhylogenyChangeEvent.ATTR_MODIFIED;
		}
		if (phyloEvtType == null) {
			// don't generate an event for the unusual other DOM events
			return;
		}

		// notify all PhylogenyChangeListeners
		notifyEventListeners(new PhylogenyChangeEvent(this, evtNode,
			phyloEvtType));
	}

	/**
	 * documentation in parent
	 */
	@Override
	public String toString() {
		Element name = Forest.getFirstElementByTagName(fPhylogeny,
			PHYLOGENY_NAME_IDENTIFIER);
		// Falls back to the local name, which may be null.
		if (name == null) {
			return fLocalPhylogenyName;
		}
		return Forest.getLocalTextContent(name);
	}
}
