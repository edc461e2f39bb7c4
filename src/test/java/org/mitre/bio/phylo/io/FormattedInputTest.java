/*
 * Checks FormattedInput's token readers on one mixed string, and its failures on bad or absent
 * numbers.
 */
package org.mitre.bio.phylo.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class FormattedInputTest {

	@Test
	public void readsWordsLabelsAndNumbers() throws Exception {
		FormattedInput in = new FormattedInput("  #NEXUS begin\nHomo_sapiens:1.5e1,(x[y]{z};abcdef 12)");
		assertEquals("#NEXUS", in.readWord());
		assertEquals("begin", in.readWord());
		// The label ends before the colon, and the next number, 1.5e1, reads as 15.0.
		assertEquals("Homo_sapiens", in.readLabel(-1));
		assertEquals(15.0, in.readDouble());
		assertEquals(',', in.readNextChar());
		assertEquals('(', in.readNextChar());
		assertEquals("x", in.readLabel(-1));
		assertEquals('[', in.readNextChar());
		assertEquals("y", in.readLabel(-1));
		assertEquals(']', in.readNextChar());
		assertEquals('{', in.readNextChar());
		assertEquals("z", in.readLabel(-1));
		assertEquals('}', in.readNextChar());
		assertEquals(';', in.readNextChar());
		// A limit of 3 cuts abcdef into abc and def, while -1 reads up to the next delimiter, here
		// the space before 12.
		assertEquals("abc", in.readLabel(3));
		assertEquals("def", in.readLabel(-1));
		assertEquals(12, in.readInt());
		assertEquals(')', in.readNextChar());
		assertEquals(FormattedInput.EOF, in.readNextChar());
		// With true, the line break between 1 and 2 is skipped, and the digits read as 12.0 up to
		// the comma.
		assertEquals(12.0, new FormattedInput("1\r\n2,").readDouble(true));
	}

	@Test
	public void badOrMissingNumbersAreErrors() {
		assertThrows(NumberFormatException.class, () -> new FormattedInput("1.5").readInt());
		// A blank string holds no number, which is an IOException rather than a
		// NumberFormatException.
		assertThrows(IOException.class, () -> new FormattedInput(" ").readDouble());
	}
}
