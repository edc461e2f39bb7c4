package org.mitre.bio.phylo.io;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Token reader for tree text. All reads consume one PushbackReader, and the delimiter that ends a
 * token is pushed back so the next call sees it.
 */
public class FormattedInput
{
    /**
     * When built from a String, char[] or Reader, the pushback buffer holds one character, so two
     * unreads without a read between them throw IOException.
     */
    private PushbackReader pbReader;
    /* Constants ----------------------------------------------------*/
    public static final char L_PARENTHESIS = '(';
    public static final char R_PARENTHESIS = ')';
    public static final char L_BRACKET     = '[';
    public static final char R_BRACKET     = ']';
    public static final char L_BRACE       = '{';
    public static final char R_BRACE       = '}';
    public static final char F_SLASH       = '/';
    public static final char B_SLASH       = '\\';
    public static final char COMMA         = ',';
    public static final char SEMI_COLON    = ';';
    public static final char COLON         = ':';
    public static final char EQUALS         = '=';
    public static final char ASTERIX       = '*';
    public static final char S_QUOTE       = '\'';
    public static final char D_QUOTE       = '"';
    public static final char B_TICK        = '`';
    public static final char ADDITION      = '+';
    public static final char DASH          = '-';
    public static final char L_THAN        = '<';
    public static final char G_THAN        = '>';
    public static final char HASH          = '#';
    public static final char PERIOD        = '.';
    public static final char L_FEED        = '\n';
    public static final char C_RETURN      = '\r';
    public static final char TAB           = '\t';
    public static final char SPACE         = ' ';

    public static int EOF = -1;

    public FormattedInput( String text )
    {
        pbReader = new PushbackReader( new CharArrayReader( text.toCharArray() ) );
    }

    public FormattedInput( char[] chars)
    {
        pbReader = new PushbackReader( new CharArrayReader( chars ) );
    }

    public FormattedInput( Reader in)
    {
        pbReader = new PushbackReader( in );
    }
    /**
     * With a caller's PushbackReader, that reader's own buffer size limits unread.
     */
    public FormattedInput( PushbackReader pb)
    {
        pbReader = pb;
    }

    /**
     * skipWhiteSpace
     *
     * Skips all the white space characters until there is something
     * else and returns that first non-white character.
     *
     * @return int - Next non-white character, or -1 (EOF) if end of file
     */
    public int skipWhiteSpace() throws IOException
    {
        // EOF is returned only after all remaining whitespace has been consumed.
        int c = 0;
        do c = pbReader.read();
        while ( c != EOF && Character.isWhitespace( (char)c));
        return c;
    }

    /**
     * readNextChar
     *
     * Reads the next interesting character
     *
     * @return int - next non-white character, or -1 (EOF) if end of file
     */
    public int readNextChar() throws IOException
    {
        int c = skipWhiteSpace();
        if ( c == EOF) new IOException("End of file/stream");
        return c;
    }

    /**
     * readWord
     *
     * Reads the next string until a white space character is seen.
     *
     * @return String - the word read
     */
    public String readWord() throws IOException
    {
        StringBuffer buffer = new StringBuffer();

        int c = skipWhiteSpace();
        while ( c != EOF && !Character.isWhitespace( c) ) {
            buffer.append( (char)c);
            c = pbReader.read();
        }
        // The whitespace that ended the word is pushed back. At end of input the result is an
        // empty string.
        if ( c != EOF) pbReader.unread( c);
        return buffer.toString();
    }

    /**
     * readLabel
     *
     * Reads the next string until a white space character or some
     * demarc is seen.
     *
     * @return String - the label read
     */
    public String readLabel( int maxLength ) throws IOException
    {
        StringBuffer buffer = new StringBuffer();

        int c = skipWhiteSpace();
        // Stops once maxLength characters are held; a negative maxLength never matches, so the
        // label is unbounded. Parentheses, brackets, braces, colon, comma and semicolon end a
        // label and are left unread.
        while ( c != EOF && buffer.length() != maxLength
                && (!Character.isWhitespace( c ) || isNewlineCR( c ))
                && c != COLON && c != COMMA && c != SEMI_COLON && c != L_PARENTHESIS
                && c != R_PARENTHESIS && c != L_BRACKET && c != R_BRACKET && c != L_BRACE
                && c != R_BRACE) {
            if (c != L_FEED && c != C_RETURN)
                buffer.append( (char)c);
            c = pbReader.read();
        }
        if ( c != EOF) pbReader.unread( c);
        return buffer.toString();
    }


    /**
     * readNumber
     *
     * Skips to the next number and reads its characters.
     *
     * @return String - the number text
     */
    public String readNumber( boolean ignoreNewlineCR ) throws IOException
    {
        StringBuffer buffer = new StringBuffer();

        int c = 0;
        // Everything before the first digit, '-' or '.' is consumed and lost, delimiters included.
        // 'e' and 'E' are accepted only after that start, e.g. "x:-1.5e3," yields "-1.5e3" with
        // ',' pushed back.
        do c = pbReader.read();
        while ( c != EOF && c !=DASH && c!= PERIOD && !Character.isDigit( (char)c) );
        while ( (c != EOF && (c == DASH || c== PERIOD || c == 'e' || c == 'E' || Character.isDigit( (char)c) ))
                || (isNewlineCR( c ) && ignoreNewlineCR) ) {
            if (!isNewlineCR( c ) || !ignoreNewlineCR)
                buffer.append( (char)c);
            c = pbReader.read();
        }
        if ( c != EOF) pbReader.unread( c);
        return buffer.toString();
    }

    public double readDouble() throws IOException, NumberFormatException
    {
        return readDouble(false);
    }

    /**
     * readDouble
     *
     * Parses the next string into a double
     *
     * @return Number double
     */
    public double readDouble(boolean ignoreNewlineCR) throws IOException, NumberFormatException
    {
        String word = readNumber(ignoreNewlineCR);
        // Empty text means input ran out before a number. Malformed text such as "1-2" throws
        // NumberFormatException instead.
        if (word.length() == 0) throw new IOException("End of file/stream");
        return new Double( word).doubleValue();
    }

    public int readInt() throws IOException, NumberFormatException
    {
        return readInt(false);
    }

    /**
     * readInt
     *
     * Parses the next string into a int
     *
     * @return Number int 
     */
    public int readInt(boolean ignoreNewlineCR) throws IOException, NumberFormatException
    {
        String word = readNumber(ignoreNewlineCR);
        if (word.length() == 0) throw new IOException("End of file/stream");
        // Text containing '.' or an exponent, e.g. "1.5", throws NumberFormatException here.
        return new Integer( word).intValue();
    }

    public void unread( int c ) throws IOException
    {
        pbReader.unread( c );
    }

    public boolean isWhite(int c) {
        return Character.isWhitespace( c );
    }

    public boolean isNewlineCR(int c) {
        // '\n', '\r' and the Unicode line-separator category match.
        return c == L_FEED || c == C_RETURN || Character.getType( (char)c ) == Character.LINE_SEPARATOR;
    }
}
