/*
 * Tests ValueConverter's scores, where lower means a cheaper match and -1 a refusal, and its
 * conversions of numbers, one-character strings, hashes and arrays.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class ValueConverterTest {

	private ValueConverter converter = new ValueConverter();

	/**
	 * Passes only if convert throws a ConversionException whose message contains why.
	 */
	private void assertRefused(Object value, Class type, String why) {
		try {
			this.converter.convert(value, type);
			fail("converted " + value + " to " + type);
		} catch (ConversionException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void scoresRankTheCheaperConversionLower() {
		assertEquals(0, this.converter.score("s", String.class));
		assertEquals(2, this.converter.score(new StringBuffer(), Object.class));
		// An int scores 2 as long but 3 as int, and a String target, at 1000, ranks below every
		// numeric match here.
		assertEquals(2, this.converter.score(5, long.class));
		assertEquals(3, this.converter.score(5, int.class));
		assertEquals(6, this.converter.score(5, double.class));
		assertEquals(1000, this.converter.score(5, String.class));
		assertEquals(ValueConverter.nullScore, this.converter.score(null, int.class));
		// Refused: a fraction to an integer type, 300 beyond byte's range, 1e300 beyond float's,
		// and a Boolean to a number.
		assertEquals(-1, this.converter.score(2.5, int.class));
		assertEquals(-1, this.converter.score(300, byte.class));
		assertEquals(-1, this.converter.score(1e300, float.class));
		assertEquals(-1, this.converter.score(Boolean.TRUE, int.class));
		assertEquals(ValueConverter.hashScore, this.converter.score(new Hashtable(), int[].class));
		assertEquals(-1, this.converter.score(new Object[] { "a", 1.5 }, int[].class));
	}

	@Test
	public void numbersConvertUnlessTheyOverflowOrTruncate() throws Exception {
		assertEquals(7L, this.converter.convert(7, long.class));
		// 7.0 has no fraction, so it converts to byte; null becomes 0 for a primitive int.
		assertEquals((byte) 7, this.converter.convert(7.0, byte.class));
		assertEquals(0, this.converter.convert(null, int.class));
		assertRefused(1e10, int.class, "overflow");
		assertRefused(1e300, float.class, "overflow");
		assertRefused(2.5, long.class, "truncation");
	}

	@Test
	public void aOneCharacterStringBecomesAChar() throws Exception {
		assertEquals(0, this.converter.score("x", char.class));
		assertEquals(-1, this.converter.score("xy", char.class));
		assertEquals('x', this.converter.convert("x", char.class));
		assertRefused("xy", Character.class, "more than one character");
	}

	@Test
	public void hashesAndArraysBecomeArraysInKeyOrder() throws Exception {
		Hashtable h = new Hashtable();
		// Keys 0 to 11 map to 100 to 111, and the converted array must hold each value at its
		// key's index.
		for (int i = 0; i < 12; i++) {
			h.put(i, 100 + i);
		}
		int[] converted = (int[]) this.converter.convert(h, int[].class);
		for (int i = 0; i < 12; i++) {
			assertEquals(100 + i, converted[i]);
		}
		// Elements convert one by one, so 2.0 becomes the long 2.
		assertArrayEquals(new long[] { 1, 2 }, (long[]) this.converter.convert(new Object[] { 1, 2.0 }, long[].class));
		assertRefused("s", int[].class, "non-array");
	}

}
