package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.mitre.bio.phylo.dom.Clade;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.io.AbstractFileFilter;
import org.mitre.bio.phylo.io.FormattedInput;
import org.mitre.bio.phylo.io.PhyloReader;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// TODO: Keep the read-file-filter here? Move the filter out into it's own class?

public class NewickReader implements PhyloReader {
	public static final String DEFAULT = "Newick";
	private AbstractFileFilter fileFilter = new NewickFileFilter();
	
	/**
	 * The whole bracketed comment must have the form "[&&NHX...]", in any letter case, or the
	 * comment is ignored.
	 */
	private static final Pattern nhxPattern = Pattern.compile("\\[&&NHX(.*)\\]", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches three dot-separated decimals, for example "C=255.0.16".
	 */
	private static final Pattern nhxColorPattern = Pattern.compile(".*C=\\s*(\\d+)\\.(\\d+)\\.(\\d+).*", Pattern.CASE_INSENSITIVE);
	private static final Pattern nhxWidthPattern = Pattern.compile(".*W=(\\d+).*",Pattern.CASE_INSENSITIVE);
	 
	public Forest read(BufferedReader reader) throws IOException, DOMException {
		// Each parsed tree becomes a "phylogeny" child of the "phyloxml" document element.
		DocumentImpl doc = (DocumentImpl) DOMImplementationImpl.getDOMImplementation().createDocument(null, "phyloxml", null);
		readNewick(doc, reader);
		if(!doc.getDocumentElement().hasChildNodes())
			throw new IOException("File appears to be empty of trees!");
		return Forest.getForest(doc);
	}
	

	/**
	 * Reads a newick string which may span multiple lines
	 * 
	 * Processes each full tree in succession
	 *
	 */
    protected void readNewick(Document doc, BufferedReader reader) throws IOException, DOMException{
		
		// Each call reads one tree, up to the line holding ';', then calls itself for the next
		// tree. It stops when readLine returns null.
		String line = reader.readLine();
		boolean foundTreeEnd = false;
		
		if(line == null)
			return;
		
		// Skip blank lines
		while(line.trim().length() == 0){
			line = reader.readLine();
			if(line == null)
				return;		
		}

		
		// Lines are trimmed and joined with no separator, so a label split across lines comes out
		// as one label.
		StringBuffer sb = new StringBuffer(line.trim()); 			
		
		// Start reading until we get to a semicolon
		if(sb.indexOf(";") >= 0){
			foundTreeEnd = true;
		}
		else
			line = reader.readLine();
		
		while(line != null && !foundTreeEnd){
			sb.append(line.trim());
			
			if(sb.indexOf(";") >= 0){
				foundTreeEnd = true;
				break;
			}
			
			line = reader.readLine();
		}
			
		// A tree without ';' at end of file is still parsed from whatever was read.
		if(!foundTreeEnd)
			System.out.println("Didn't find \";\" at end of file or tree!");
		
		// Send this tree for processing
		readNewick(doc, sb.toString(), true);
		
		// Read in another tree
		readNewick(doc, reader);
		
    }
	
    /**
	 * Creates a Phylogeny from a Newick-format String
	 * 
	 * Builds DOM structure by descending through parens one group at a time,
	 * while reading names and branch lengths
	 *
	 */
	 
	protected void readNewick(Document doc, String newick, boolean isRooted) throws IOException, DOMException {

		Element phylo = doc.createElement("phylogeny");
		FormattedInput in = new FormattedInput(newick);
		if(isRooted)
			phylo.setAttribute("rooted", "true");
		else
			phylo.setAttribute("rooted", "false");
		 
		
		
		// The phylogeny is only attached to the document if this root clade received children. A
		// tree that yields no clades is dropped without notice.
		Element rootClade = doc.createElement("clade");
		phylo.appendChild(rootClade);
		
		// Only the first complete subtree is parsed. Any text after it, the ';' included, is
		// ignored.
		readNewickNodes(doc, in, rootClade);
		
		// Ignore this Phylogeny if there were no clades created (assumed to be an empty tree)
		// TODO: This should be an exception thrown higher up in order to alert the user of an empty tree?  
		if(rootClade.hasChildNodes())
			doc.getDocumentElement().appendChild(phylo);
	}

	/**
	 * Processes a single (sub)tree in newick-format, and then returns
	 * 
	 * @param doc
	 * @param in
	 * @param curClade
	 * @throws IOException
	 * @throws DOMException
	 */
	protected void readNewickNodes(Document doc, FormattedInput in, Element curClade) throws IOException, DOMException{
		    	
		try{			
			// Each clade reads, in order: an optional "(child,child,...)" list, a label, ":length"
			// and a "[...]" comment. A character that does not start the next part is unread.
			int c = in.readNextChar();		
			
			// Node has subnodes
			if(c == '(') {
				// Each comma starts another child. "(A)" is rejected as a single child, and "(A,B"
				// with no closing parenthesis is rejected as unmatched.
				int count = 0;
				do {
					// Add another child						
					Element childClade = doc.createElement("clade");
					// The child is attached before it is parsed, so its own clades and name end up
					// under it.
					curClade.appendChild(childClade);
					
					// Read in the child
					readNewickNodes(doc, in, childClade);
					
					count++;
					c = in.readNextChar();
				} while(c == ',');
				if(c != ')')
					throw new IOException("Parentheses do not match in (sub)tree");
				if(count < 2)
					throw new IOException("Node with single child encountered");
			}
			else
				in.unread(c);
			
			
			// An empty label adds no name element.
			String cladeName = in.readLabel(-1);
			if(cladeName.length() > 0){
				Element nameElem = doc.createElement("name");
				nameElem.setTextContent(cladeName);
				// Inserted first, so the name comes ahead of the child clades already appended.
				curClade.insertBefore(nameElem, curClade.getFirstChild());
			}
	
			
			// Branch length
			c = in.readNextChar();
			if(c == ':') {
				Element branch = doc.createElement("branch");
				Element branchLength = doc.createElement("length");
				// Stored in Double.toString form, for example ":1" is stored as "1.0".
				branchLength.setTextContent(Double.toString(in.readDouble(true)));
				branch.appendChild(branchLength);
				curClade.appendChild(branch);
			}
			else
				in.unread(c);
		
			// Read in any special instructions
			c = in.readNextChar();
			if(c == '['){
				StringBuffer buffer = new StringBuffer();
				// Collects the text from '[' up to ']', both kept. If the input ends before ']',
				// nhxPattern cannot match and the comment is ignored.
				do{
					buffer.append((char) c);						
					c = in.readNextChar();
				} while(c != ']' && c != FormattedInput.EOF);
				if(c == ']'){
					buffer.append((char) c);
				}else{
					in.unread(c);
				}
				
				String command = buffer.toString();
				
				Matcher nhxMatch = nhxPattern.matcher(command);
				
				// Not a complete command match
				if(!nhxMatch.matches())
					return;
				
				Matcher nhxColorMatch = nhxColorPattern.matcher(command);
				// Reads a color from the command
				if(nhxColorMatch.matches()){
					
					// Get the RGB values
					int r = Integer.valueOf(nhxColorMatch.group(1));
					int g = Integer.valueOf(nhxColorMatch.group(2));
					int b = Integer.valueOf(nhxColorMatch.group(3));
					
					// Builds an XML hexcolor string from the RGB values 
					StringBuffer colorSB = new StringBuffer();
					// Each component is padded to two hex digits, for example 255.0.16 gives
					// "#ff0010".
					if(r < 16) 
						colorSB.append("0");
					colorSB.append(Integer.toHexString(r));
					if(g < 16) 
						colorSB.append("0");						
					colorSB.append(Integer.toHexString(g));
					if(b < 16) 
						colorSB.append("0");
					colorSB.append(Integer.toHexString(b));
					
					curClade.setAttribute(Clade.CLADE_COLOR, "#" + colorSB.toString());
										
				}
				Matcher nhxWidthMatch = nhxWidthPattern.matcher(command);
				
				// Reads an XML width from the command
				if(nhxWidthMatch.matches()){
					Element branch;
					// An existing branch element, such as one created for ":length", is reused so
					// the length and the width share one element.
					if((branch = Forest.getFirstElementByTagName(curClade, Clade.CLADE_BRANCH_IDENTIFIER)) == null){
						branch = doc.createElement("branch");
						curClade.appendChild(branch);
					}
					branch.setAttribute(Clade.CLADE_BRANCH_WIDTH, nhxWidthMatch.group(1));
				}
			}		
			// Special instructions reading done
			else
				in.unread(c);
		}
		catch(java.lang.NumberFormatException e){
			// Every number parse error in this clade or any nested clade reaches the caller as a
			// DOMException with SYNTAX_ERR.
			throw new DOMException(DOMException.SYNTAX_ERR, "NumberFormatException: Error while processing numbers");
		}
	}

	/* (non-Javadoc)
	 * @see org.mitre.bio.phylo.io.PhyloReader#getFileFilter()
	 */
	public FileFilter getFileFilter() {
		return this.fileFilter;
	}
	
	public class NewickFileFilter extends AbstractFileFilter{		
		public NewickFileFilter(){
			// Files ending in .nhx or .nwk.
			super(new String[] {".nhx", ".nwk"}, "Newick-Style Trees (*.nwk, *.nhx)");
		}
	}
}
