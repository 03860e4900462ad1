/*
 * Tests DefaultConverter's score and convert. A score ranks how costly it is to convert a value to
 * a type, and -1 means the conversion can't be done. convert either returns the value in the
 * target type or throws a ServerException whose message names the reason.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class DefaultConverterTest {
	private final DefaultConverter converter = new DefaultConverter();

	/**
	 * Passes only when convert throws a ServerException whose message contains why; a returned
	 * value fails the test.
	 */
	private void assertRefused(Object value, Class type, String why) {
		try {
			converter.convert(value, type);
			fail("converted " + value + " to " + type);
		} catch (ServerException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void scoresRankTheCheaperConversionLower() {
		assertEquals(0, converter.score("s", String.class));
		// Integer to long scores lower than Integer to int, so when both are candidates the long
		// one ranks as cheaper.
		assertEquals(2, converter.score(new Integer(5), long.class));
		assertEquals(3, converter.score(new Integer(5), int.class));
		assertEquals(6, converter.score(new Integer(5), double.class));
		assertEquals(1000, converter.score(new Integer(5), String.class));
		// A null costs 1 against a primitive, and converting it gives that primitive's zero, as 0
		// for int.
		assertEquals(1, converter.score(null, int.class));
		// A Double with a fraction for int and a Double past float's range both score -1, the same
		// as an unconvertible String.
		assertEquals(-1, converter.score(new Double(2.5), int.class));
		assertEquals(-1, converter.score(new Double(1e300), float.class));
		assertEquals(-1, converter.score("s", int.class));
		// An empty Hashtable scores the converter's own hashtableScore against an array type.
		assertEquals(DefaultConverter.hashtableScore, converter.score(new Hashtable(), int[].class));
		assertEquals(-1, converter.score(new Object[] {"a", new Double(1.5)}, int[].class));
	}

	@Test
	public void numbersConvertUnlessTheyOverflowOrTruncate() throws Exception {
		assertEquals(new Long(7), converter.convert(new Integer(7), long.class));
		assertEquals(new Byte((byte) 7), converter.convert(new Double(7.0), byte.class));
		assertEquals(new Integer(0), converter.convert(null, int.class));
		// Refusal messages must contain "overflow" for values outside the target's range and
		// "truncation" for a fractional part.
		assertRefused(new Double(1e10), int.class, "overflow");
		assertRefused(new Double(1e300), float.class, "overflow");
		assertRefused(new Double(2.5), long.class, "truncation");
	}

	@Test
	public void aOneCharacterStringBecomesAChar() throws Exception {
		assertEquals(0, converter.score("x", char.class));
		assertEquals(-1, converter.score("xy", char.class));
		assertEquals(new Character('x'), converter.convert("x", char.class));
		assertRefused("xy", Character.class, "more than one character");
	}

	@Test
	public void hashesAndArraysBecomeArraysInKeyOrder() throws Exception {
		Hashtable h = new Hashtable();
		// Twelve Integer keys, 0 to 11; the converted array must hold each value at its key's
		// index.
		for (int i = 0; i < 12; i++) {
			h.put(new Integer(i), new Integer(100 + i));
		}
		int[] converted = (int[]) converter.convert(h, int[].class);
		for (int i = 0; i < 12; i++) {
			assertEquals(100 + i, converted[i]);
		}
		assertArrayEquals(new long[] {1, 2}, (long[]) converter.convert(new Object[] {new Integer(1), new Double(2)}, long[].class));
		assertRefused("s", int[].class, "non-array");
	}
}
