package org.mitre.bio.phylo.dom.io;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.NodeIteratorImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.mitre.bio.phylo.TreeParseException;
import org.mitre.bio.phylo.dom.ElementNodeFilter;
import org.mitre.bio.phylo.dom.Forest;
import org.mitre.bio.phylo.io.AbstractFileFilter;
import org.mitre.bio.phylo.io.FormattedInput;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Reads Nexus files<br>
 * This reader doesn't strictly conform to the NEXUS standard, it is lenient
 * in reading the files. Only TREES blocks are processed, other blocks are dropped.
 */
public class NexusImporter implements PhyloImporter {
    /**
     * Same value Reader.read() returns at end of stream, so it is compared directly with read
     * results.
     */
    public static int EOF = -1;

    /**
     * The WORD_ values are bit flags. If both UPPERCASE and LOWERCASE are set, modWord applies
     * uppercase.
     */
    public static int WORD_LOWERCASE = 0x01;
    public static int WORD_UPPERCASE = 0x02;
    public static int WORD_UNMODIFIED = 0x04;

    /**
     * While true, every read() call prints the whole generated document to System.out.
     */
    protected boolean fDebug = true;
    private AbstractFileFilter fileFilter = new NexusFileFilter(); 

    protected String currentBlockName = "";
    protected String currentCommandName = "";
    /**
     * Comments collected by skipComments for the command being read. readCommand empties this list
     * at the start of each call.
     */
    protected LinkedList<String> commandCommentsList = new LinkedList<String>();
    protected LinkedList<String> blockCommentsList = new LinkedList<String>();

    private int wordMod = WORD_UNMODIFIED;

    private ElementNodeFilter nameNodeFilter = new ElementNodeFilter("name");

    /* RegEx Patterns */
    private Pattern blockHeaderPattern = Pattern
            .compile("BEGIN *(\\w*)[^a-zA-Z_0-9;]*;",
                    Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL lets a command span lines. Example: "TITLE my_trees;" gives group 1 "TITLE" and group
     * 2 " my_trees". Group 1 may be empty, as for "(A,B);".
     */
    private Pattern commandNamePattern = Pattern.compile("(\\w*)(.*);|(\\w*).*;",
            Pattern.DOTALL);
    /**
     * Needs exactly one space after TREE. Example: "TREE t1 = [&U] (A,B);" gives group 1 "t1" and
     * group 2 "[&U] (A,B);". A quoted name may not contain quote characters.
     */
    private Pattern treeNamePattern = Pattern.compile("TREE [\\W]*?(['\"][^'\"]+['\"]|\\w+)\\W*=(.*;)",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * "[\\W*]" matches exactly one non-word character or '*' between ']' and '('. "[&U] (A,B);"
     * gives groups 1 and 2. "(A,B);" alone gives group 3. Only a comment at the very start of the
     * specification is the leading one; comments inside the tree stay in group 3.
     */
    private Pattern treeSpecPattern = Pattern
            .compile("(\\[[^\\]]+\\])[\\W*](\\(.+\\).*;)|(\\(.+\\).*;)",
                    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    
    public FileFilter getFileFilter() {
    	return fileFilter;
    }

    /**
     * Sets a flag on whether to convert words to lower case, upper case or don't convert,
     * store these flags as constants. You can also set it to "not change anything" by
     * specifying the constant WORD_UNMODIFIED, which is the default.
     * @param flag one of the flags WORD_UPPERCASE, LOWERCASE, UNMODIFIED
     */
    public void setWordModification(int flag) {
        wordMod = flag;
    }

    /**
     * Retrieves the flag of how to store word values.
     * @return one of WORD_UPPERCASE, LOWERCASE, UNMODIFIED
     */
    public int getWordModification() {
        return wordMod;
    }

    
    /**
     * Reads through a reader and returns a new
     * Document object populated with all the NEXUS File findings that
     * could be deciphered, or null when nothing could.
     */
    public Forest read(BufferedReader reader)
            throws IOException, TreeParseException {
        // Per-read state is reset so one importer can read several inputs in turn.
        currentBlockName = "";
        currentCommandName = "";
        clearCommandComments();
        clearBlockComments();

        // The helpers peek by reading one character and pushing it back.
        PushbackReader pbReader = new PushbackReader(reader);

        if (!findHeader(pbReader)) {
            System.err.println("NEXUS.read() didn't find nexus header '#NEXUS'!");
            throw new TreeParseException("Didn't find nexus header!");
        }
        // create a new PhyloXML document
        DocumentImpl doc = (DocumentImpl)DOMImplementationImpl.getDOMImplementation().createDocument(null, "phyloxml", null);
        // Comments found right after the #NEXUS header are attached to the root element.
        addCommandComments(doc, doc.getDocumentElement());

        // readBlock returns "" at end of input and also on any malformed block, so one bad block
        // stops reading the rest of the file.
        String block = readBlock(pbReader);
        while (block.length() != 0) {
            // Blocks other than TREES are dropped. The next readCommand discards their comments.
            if (currentBlockName.equalsIgnoreCase("TREES"))
            {
                // These are the comments in front of BEGIN TREES, which readBlock restored after
                // END.
                addCommandComments(doc, doc.getDocumentElement());
                parseTreesBlock(block, doc);
            }
            block = readBlock(pbReader);
        }

        if (fDebug)
            dumpXML(System.out, doc);
        if (doc.getDocumentElement().hasChildNodes())
            return Forest.getForest(doc);
        else
            return null;
    }

    protected boolean findHeader(PushbackReader reader)
    throws IOException {

        if (!skipWhiteSpaces(reader)) // end of file?
            return false;

        FormattedInput fiReader = new FormattedInput(reader);
        // A header such as "#nexus" is accepted because the test ignores case and only checks the
        // start of the word.
        String header = fiReader.readWord();
        if (header.toUpperCase().startsWith("#NEXUS")) {
            // The comment after the header is stored in commandCommentsList, and the character
            // that follows it is pushed back.
            if (skipWhiteSpaces(reader)) { // if there's still a command comment, skip it
                int c = skipComments(reader);
                reader.unread(c);
            }
            return true;
        } else
            return false;
    } // findHeader(PushbackReader)

    /**
     * Reads a block of commands until an END command is found.
     * The BEGIN and END commands are not included.
     * Emits an empty string when appropriate.
     *
     * @throws IOException
     */
    protected String readBlock(PushbackReader reader)
    throws IOException {
        StringBuffer buffer = new StringBuffer();
        String commandLine;
        String blockName = null;
        
        if (!skipWhiteSpaces(reader)) // end of file?
        	return "";

        // get block name

        /* 
         * NEXUS block header is:
         * BEGIN *(\w*)[^a-zA-Z_0-9;]*;
         * CASE_INSENSITIVE
         */
        String blockHeader = readCommand(reader);
        if (blockHeader.length() == 0)
        {
            System.err.println("NexusReader.readBlock: Didn't find a command line!");
            return "";
        }
            
        Matcher bhMatcher = blockHeaderPattern.matcher(blockHeader);
        if (!bhMatcher.matches()) {
            System.err.println("NexusReader.readBlock: Didn't find a header in '"
                    + blockHeader + "'");
            currentCommandName = "";
            return "";
        }
        
        // This local copy, not the field of the same name, keeps the comments in front of BEGIN.
        // Each readCommand below clears commandCommentsList, so this copy is what brings them back
        // after END.
        LinkedList<String> blockCommentsList = new LinkedList<String>(commandCommentsList);
        // we've got the block name
        blockName = bhMatcher.group(1);

        // scour through the commands
        commandLine = readCommand(reader);
        // Stops at END, or at an empty command (end of input, or text without a closing ';').
        while (commandLine.length() != 0
        	&& !currentCommandName.equalsIgnoreCase("END")) {
        	// Each command's comments are put back in front of it as one bracketed comment.
        	// parseTreesBlock re-reads this text and collects them again.
        	buffer.append(commandComments2String(false));
        	buffer.append(commandLine);
        	buffer.append("\n");
        	commandLine = readCommand(reader);
        }
        if(currentCommandName.equalsIgnoreCase("END")) {
            currentCommandName = modWord("BEGIN");
            // modWord may change case and turn '_' into ' '. read() compares the block name
            // ignoring case, so TREES is still found.
            currentBlockName = modWord(blockName);
            clearCommandComments(); // delete comments of the "end" command
            commandCommentsList.addAll(blockCommentsList); // restore comments in front of "begin"
            return buffer.toString();
        }
        // A block without END yields "", which ends reading in read().
        System.err.println("NexusReader.readBlock: Didn't find END for Block '"+blockName+"'");
        return "";
    } // ReadBlock(PushbackReader)

    /**
     * Scan a line of input up to and including a semicolon.  If we
     * run into a comment, we will save it.
     *
     */
    protected String readCommand(PushbackReader reader)
            throws IOException {
        int c;

        // Comments belong only to the command that follows them.
        clearCommandComments(); // read a command, delete all comments of previous command
        if (!skipWhiteSpaces(reader)) // end of file?
            return "";

        StringBuffer buffer = new StringBuffer();

        c = skipComments(reader);
        // Reads up to and including the first ';' outside comments. A ';' inside a quoted name
        // also ends the command.
        while (c != EOF) {
            buffer.append((char) c);
            if (c == ';')
                break; // we're done!
            c = skipComments(reader);
        }
        String command = buffer.toString().trim();
        Matcher matcher = commandNamePattern.matcher(command);
        if(matcher.matches())
        {
        	// Group 1 is set whenever the first alternative matched, even when it is empty.
        	if(matcher.group(1) != null)
                currentCommandName = modWord(matcher.group(1));
        	else
                currentCommandName = modWord(matcher.group(3));
        	return command;
        }
        else
        {
            // Reached when the text lacks a trailing ';', for example when input ends mid-command.
            // Callers treat the "" as the end.
            System.err.println("NexusReader.readCommand: Didn't find a command for the line '"+command+"'");
            currentCommandName = "";
            return "";
        }
    }

    /**
     * Skips input until we hit a non-whitespace.
     *
     * @throws IOException
     */
    protected boolean skipWhiteSpaces(PushbackReader reader)
            throws IOException {
        int c;

        // Skip whitespace
        do {
            c = reader.read();
        } while (c != EOF && Character.isWhitespace(c));

        if (c == EOF)
            return false;
        // The first non-whitespace character is pushed back for the next reader.
        reader.unread(c);
        return true;

    } // skipWhiteSpaces(PushbackReader)

    /**
     * Skips any comments at the reader's cursor location.
     *
     * @throws IOException
     * @return the next character after the comments
     */
    protected int skipComments(PushbackReader reader)
    throws IOException {
    	
        StringBuffer comments = new StringBuffer();
        LinkedList <StringBuffer>commentsListSB = new LinkedList <StringBuffer>();
        commentsListSB.add(comments);

        int level = 0;
        int c = reader.read();

        // '[' followed by &, %, \, / or @ is not skipped. It stays command text, as in the tree
        // marker [&U].
        if (c == '[') {
        	int peak = reader.read();
        	
        	// The EOF read after '[' is not pushed back, so the next read returns EOF again.
        	if(peak == EOF) // unexpected EOF after '[' - return the '[' char
        		return c;
        	
            switch(peak) // figure out whether to skip '[' and read comment
            {
            case '&':
            case '%':
            case '\\':
            case '/':
            case '@':
                reader.unread(peak);
                break; // return '['
            
            default :
            	// level counts nesting depth, and each nested '[' opens a new buffer. "[a [b] c]"
            	// yields "a  c" then "b": the outer text comes first and the nested comments
            	// follow.
            	level++;
            	c = peak;
            	// collect the (possibly nested) comments
                while (c != EOF) {
                    if (c == '[') {
                        level++;
                        comments = new StringBuffer();
                        commentsListSB.add(comments);
                        c = reader.read();
                        continue;
                    } else if (c == ']') {
                        c = reader.read();
                        level--;
                        if (level != 0)
                        {
                        	if(c != EOF)
                        		comments = commentsListSB.get(level - 1);
                        	// The character after ']' is read by the loop, as it may be a bracket.
                        	continue;
                        }
                        else
                            break;
                    } else {
                        comments.append((char) c);
                    }
                    c = reader.read();
                } // while !EOF

                // Every buffer, including empty ones, becomes one entry of commandCommentsList.
                Iterator i = commentsListSB.iterator();
                while (i.hasNext()) {
                    commandCommentsList.add(i.next().toString());
                }

                // c is the character after the closing ']'. It is pushed back, and the recursion
                // skips adjacent comments such as "[x][y]".
                reader.unread(c);
                return skipComments(reader); // getting all the comments
            } // switch
        } // first char == '['
        return c;
    }

    private void clearCommandComments()
    {
        // Removing all of its own elements empties the list.
        commandCommentsList.removeAll(commandCommentsList);
    }
    private void clearBlockComments()
    {
        blockCommentsList.removeAll(blockCommentsList);        
    }
    /**
     * One <comment> child per collected comment. The list is then emptied so the comments are not
     * attached twice.
     */
    private void addCommandComments(DocumentImpl doc, Element elem)
    {
        if (!commandCommentsList.isEmpty()) {
            Iterator<String> i = commandCommentsList.iterator();
            while (i.hasNext()) {
            	String comment = i.next();
            	Element desc = doc.createElement("comment");
            	desc.setTextContent(comment);
            	elem.appendChild(desc);
            }
            clearCommandComments();
        }        
    }
    
    private String commandComments2String(boolean clearComments)
    {
    	// Joins the comments with single spaces in one bracket pair: "a" and "b" give "[a b]".
    	// Without comments the result is "".
    	if (!commandCommentsList.isEmpty()) {
    		StringBuffer sb = new StringBuffer();
    		sb.append('[');
    		Iterator i = commandCommentsList.iterator();
    		while(i.hasNext()) {
    			sb.append((String)i.next());
    			if(i.hasNext())
    				sb.append(' ');
    		}
    	    sb.append(']');
    		if(clearComments)
    			clearCommandComments();
    		return sb.toString();
    	}
    	return "";
    }
    
    /* commands for blocks */
    // parameter "block" is without BEGIN and END command
    private boolean parseTreesBlock(String treeBlock, DocumentImpl doc)
        throws IOException, DOMException, TreeParseException
    {
        HashMap<String,String> taxonMap = null;
        // readCommand overwrites currentCommandName. The saved value is restored after the loop so
        // read() still sees the block's state.
        String oldCommandName = currentCommandName;
        String commandLine;

        addCommandComments(doc, doc.getDocumentElement());
        // The block text is re-parsed with the same readCommand, so comments and command names are
        // found as in the file.
        PushbackReader reader = new PushbackReader(new CharArrayReader(treeBlock.toCharArray()));
        
        for(commandLine = readCommand(reader) ; commandLine.length() != 0; commandLine = readCommand(reader) )
        {
            if(currentCommandName.equalsIgnoreCase("TRANSLATE"))
            {
                // The map applies only to TREE commands after it, and a later TRANSLATE replaces
                // it. A null map leaves names untranslated.
                taxonMap = parseBlockMappingCommand(commandLine, "TRANSLATE");
                addCommandComments(doc, doc.getDocumentElement());
            }
            else if(currentCommandName.equalsIgnoreCase("TREE"))
            {
                // null when the Newick text produced no clades. In that case the tree is not added
                // to the document.
                Element phylo = parseTreesBlockTreeCommand(commandLine, doc, taxonMap);
                // process translate command
                if(phylo != null && taxonMap != null && !taxonMap.isEmpty())
                    translateTaxons(taxonMap, doc, phylo);
                if(phylo != null)
                    addCommandComments(doc, phylo);
            }
            else if(currentCommandName.equalsIgnoreCase("TITLE"))
            {
                Matcher matcher = commandNamePattern.matcher(commandLine);
                // Group 2 is the text after the command word. "TITLE my_trees;" becomes the name
                // "my trees".
                if(matcher.matches() && matcher.group(2) != null)
                {
                    Element name = doc.createElement("name");
                    name.setTextContent(modWord(matcher.group(2)));
                    doc.getDocumentElement().appendChild(name);                
                } else {
                    System.err.println("NexusReader.parseTreesBlock: "+commandLine);
                }
            }
        }
        // reset the original current command name
        currentCommandName = oldCommandName;
        return false;
    }

    private Element parseTreesBlockTreeCommand(String tree, DocumentImpl doc, HashMap<String,String> taxonMap)
    throws IOException, DOMException, TreeParseException
    {
        Element phylo = doc.createElement("phylogeny");

        Matcher nameMatcher = treeNamePattern.matcher(tree);
        if(!nameMatcher.matches())
            throw new TreeParseException("Incorrect TREE format in NEXUS file!\n"+tree);

        // modWord strips quotes and turns '_' into ' ': "'tree_1'" becomes "tree 1".
        String treeName = modWord(nameMatcher.group(1).trim());
        String treeSpec = nameMatcher.group(2).trim();

        Element phyloName = doc.createElement("name");
        phyloName.setTextContent(treeName);
        phylo.appendChild(phyloName);

        // [&U] TREE-SPEC
        // or TREE-SPEC
        Matcher rootMatcher = treeSpecPattern.matcher(treeSpec);
        if(!rootMatcher.matches())
            throw new TreeParseException("Incorrect TREE SPECIFICATION for TREE '"+treeName+"' in NEXUS file!\n"+treeSpec);

        String treeStr;

        // leading comment field, [&U] marks an unrooted tree
        if(rootMatcher.group(1) != null)
        {
            // Only [&U], in any case, marks the tree unrooted. Other leading comments such as [&R]
            // leave the attribute unset.
            if(rootMatcher.group(1).equalsIgnoreCase("[&U]"))
                phylo.setAttribute("rooted","false");
            treeStr = rootMatcher.group(2).trim();
        }
        else
        {
            treeStr = rootMatcher.group(3).trim();
        }
        
        // parse the newick tree into the root clade
        FormattedInput in = new FormattedInput(treeStr);
        NewickReader nwkReader = new NewickReader();
        Element rootClade = doc.createElement("clade");
        phylo.appendChild(rootClade);
        nwkReader.readNewickNodes(doc, in, rootClade);
        // The phylogeny is attached to the document only when parsing filled the root clade.
        if(rootClade.hasChildNodes())
        {
            doc.getDocumentElement().appendChild(phylo);
            return phylo;
        }
        else
            return null;
    }

    private HashMap<String,String> parseBlockMappingCommand(String command, String commandName)
    {
    	// commandName becomes part of the regex, so it must be free of regex metacharacters.
    	Pattern pattern = Pattern.compile(commandName+"(.*);",Pattern.DOTALL|Pattern.MULTILINE|Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(command);
        if(!matcher.matches()) {
                    System.err.println("Nexus.parseBlockMappingCommand: Couldn'd match mapping for command '"+commandName+"'");
            return null;
        }

        HashMap<String, String> kvMap = new HashMap<String, String>();
        String translateString = matcher.group(1);
        // "1 Homo_sapiens, 2 Pan" maps "1" to "Homo sapiens" and "2" to "Pan". Keys stay
        // unmodified, and only values go through modWord.
        String kvList[] = translateString.split(",");

        for(int cv=0;cv<kvList.length;cv++)
        {
            String kv[] = kvList[cv].trim().split("\\p{Blank}");
            // An entry must be exactly two tokens split on single spaces or tabs. "1  A", with two
            // spaces, gives three tokens and is skipped.
            if(kv.length == 2)
                kvMap.put(kv[0], modWord(kv[1]));
            else
                System.err.println("NexusReader.parseBlockMappingCommand: couldn't map '"+kvList[cv].trim()+"'");
        }
        return kvMap;
    }
    
    private void translateTaxons(HashMap<String,String> taxonMap, DocumentImpl doc, Element phylo)
    {
        // replace taxon names using the TRANSLATE mapping
        Element rootClade = Forest.getFirstElementByTagName(phylo, "clade");
        if(rootClade == null)
            return;

        // Walks the elements under the root clade that nameNodeFilter accepts. Only text exactly
        // equal to a key, after trimming, is replaced.
        NodeIterator postIter = new NodeIteratorImpl(doc,rootClade,NodeFilter.SHOW_ELEMENT,nameNodeFilter,true);
        Element nameElem;
        while((nameElem = (Element)postIter.nextNode()) != null)
        {
            String name= nameElem.getTextContent().trim();
            if(taxonMap.containsKey(name))
                nameElem.setTextContent(taxonMap.get(name));
        }
    }

    /**
     * changes the word s to uppercase, lowercase or leaves it
     * unmodified depending on the preference values. in any case
     * underbars will be replaced with a space '_'->' ' and
     * all single and double quote characters will be stripped out.
     * Whitespace is removed from both borders.
     */
    private String modWord(String s) {

        // Case is changed first. Underscore and quote handling below always applies, whatever the
        // flag.
        if((wordMod & WORD_UPPERCASE) == WORD_UPPERCASE)
            s = s.toUpperCase();
        else if((wordMod & WORD_LOWERCASE) == WORD_LOWERCASE)
            s = s.toLowerCase();
        return s.replace('_', ' ').replaceAll("['\"]", "").trim();
    }

    private void dumpXML(OutputStream os, DocumentImpl doc) throws IOException {
        OutputFormat format = new OutputFormat(doc);
        format.setLineWidth(65);
        format.setIndenting(true);
        format.setIndent(2);

        XMLSerializer serializer = new XMLSerializer(os, format);
        serializer.serialize(doc);
    }
    
    /**
     * Inner class, so each instance needs an enclosing NexusImporter.
     */
    public class NexusFileFilter extends AbstractFileFilter
    {
    	public NexusFileFilter()
    	{
    		super(new String[]{".nex"},"NEXUS (*.nex)");
    	}
    }
}
