/*
 * Tests TypeConverter's matchScore and convert. It covers the scores that order overloads,
 * conversions of numbers, chars, hashes and arrays, and refusals whose ConversionException message
 * names the cause.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class TypeConverterTest
{
	private final TypeConverter converter = new TypeConverter();

	/**
	 * Passes only when convert throws a ConversionException with why in its message.
	 */
	private void assertRefused(final Object value, final Class type, final String why)
	{
		try
		{
			converter.convert(value, type);
			fail("converted " + value + " to " + type);
		}
		catch (ConversionException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(why));
		}
	}

	@Test
	public void scoresRankTheCheaperConversionLower()
	{
		assertEquals(0, converter.matchScore("s", String.class));
		assertEquals(2, converter.matchScore(new StringBuffer(), Object.class));
		// Integer to long at 2 beats Integer to int at 3, which is why Dispatcher picks abs(long)
		// for an Integer.
		assertEquals(2, converter.matchScore(5, long.class));
		assertEquals(3, converter.matchScore(5, int.class));
		assertEquals(6, converter.matchScore(5, double.class));
		assertEquals(1000, converter.matchScore(5, String.class));
		// A null against a primitive scores NULL_PRIMITIVE_SCORE and converts to that primitive's
		// zero, as 0 for int.
		assertEquals(TypeConverter.NULL_PRIMITIVE_SCORE, converter.matchScore(null, int.class));
		assertEquals(-1, converter.matchScore(2.5, int.class));
		// 1e300 is past float's range, so it scores -1 and converting it is refused as an
		// overflow.
		assertEquals(-1, converter.matchScore(1e300, float.class));
		assertEquals(-1, converter.matchScore(Boolean.TRUE, int.class));
		assertEquals(TypeConverter.HASHTABLE_SCORE, converter.matchScore(new Hashtable(), int[].class));
		assertEquals(-1, converter.matchScore(new Object[] { "a", 1.5 }, int[].class));
	}

	@Test
	public void numbersConvertUnlessTheyOverflowOrTruncate() throws Exception
	{
		assertEquals(7L, converter.convert(7, long.class));
		assertEquals((byte)7, converter.convert(7.0, byte.class));
		assertEquals(0, converter.convert(null, int.class));
		assertRefused(1e10, int.class, "overflow");
		assertRefused(1e300, float.class, "overflow");
		assertRefused(2.5, long.class, "truncation");
	}

	@Test
	public void aOneCharacterStringBecomesAChar() throws Exception
	{
		assertEquals(0, converter.matchScore("x", char.class));
		assertEquals(-1, converter.matchScore("xy", char.class));
		assertEquals('x', converter.convert("x", char.class));
		assertRefused("xy", Character.class, "more than one character");
	}

	@Test
	public void integerKeyedHashesBecomeArraysByKey() throws Exception
	{
		Hashtable h = new Hashtable();
		// Keys 0 to 11 map to 100 to 111; the array must hold each value at its key's index,
		// whatever order the Hashtable enumerates in.
		for (int i = 0; i < 12; i++)
			h.put(i, 100 + i);
		int[] converted = (int[])converter.convert(h, int[].class);
		for (int i = 0; i < 12; i++)
			assertEquals(100 + i, converted[i]);
		// Mixed Integer and Double elements, 1 and 2.0, both become longs.
		assertArrayEquals(new long[] { 1, 2 }, (long[])converter.convert(new Object[] { 1, 2.0 }, long[].class));
		assertRefused("s", int[].class, "non-array");
	}
}
