/*
 * Checks DefaultConverter's penalties and conversions: exact and widening matches, range and
 * truncation refusals, one-character strings as chars, and hashes and arrays turned into typed
 * arrays. Refusals are told apart by a word in the ConversionException message.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class DefaultConverterTest
{
    private final DefaultConverter converter = new DefaultConverter();

    /**
     * Passes only when convert throws a ConversionException whose message contains why; a returned
     * value fails the test, and fail's AssertionError is not caught here.
     */
    private void assertRefused(Object value, Class type, String why)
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
    public void penaltiesRankTheCheaperConversionLower()
    {
        assertEquals(TypeConverter.NO_PENALTY, converter.convertPenalty("s", String.class));
        assertEquals(TypeConverter.EXTENDS_PENALTY, converter.convertPenalty(new StringBuffer(), Object.class));
        assertEquals(TypeConverter.INT_TO_LONG_PENALTY, converter.convertPenalty(5, long.class));
        // An Integer argument for an int parameter is expected to score INT_TO_SHORT_PENALTY, not
        // NO_PENALTY.
        assertEquals(TypeConverter.INT_TO_SHORT_PENALTY, converter.convertPenalty(5, int.class));
        assertEquals(TypeConverter.INT_TO_DOUBLE_PENALTY, converter.convertPenalty(5, double.class));
        assertEquals(TypeConverter.TOSTRING_PENALTY, converter.convertPenalty(5, String.class));
        assertEquals(DefaultConverter.NULL_TO_PRIMITIVE_PENALTY, converter.convertPenalty(null, int.class));
        // 2.5 would lose its fraction as an int, and 1e300 lies beyond the float range, so both
        // score NO_CONVERSION.
        assertEquals(TypeConverter.NO_CONVERSION, converter.convertPenalty(2.5, int.class));
        assertEquals(TypeConverter.NO_CONVERSION, converter.convertPenalty(1e300, float.class));
        assertEquals(TypeConverter.NO_CONVERSION, converter.convertPenalty(Boolean.TRUE, int.class));
        assertEquals(DefaultConverter.HASH_TO_ARRAY_PENALTY, converter.convertPenalty(new Hashtable(), int[].class));
        assertEquals(TypeConverter.NO_CONVERSION, converter.convertPenalty(new Object[] {"a", 1.5}, int[].class));
    }

    @Test
    public void numbersConvertUnlessTheyOverflowOrTruncate() throws Exception
    {
        assertEquals(7L, converter.convert(7, long.class));
        // 7.0 has no fraction, so it converts to byte; null for int gives 0.
        assertEquals((byte) 7, converter.convert(7.0, byte.class));
        assertEquals(0, converter.convert(null, int.class));
        assertRefused(1e10, int.class, "overflow");
        assertRefused(1e300, float.class, "overflow");
        assertRefused(2.5, long.class, "truncation");
    }

    @Test
    public void aOneCharacterStringBecomesAChar() throws Exception
    {
        // Only length decides: one character scores 0 and converts, two score -1 and are refused,
        // for Character as for char.
        assertEquals(0, converter.convertPenalty("x", char.class));
        assertEquals(-1, converter.convertPenalty("xy", char.class));
        assertEquals('x', converter.convert("x", char.class));
        assertRefused("xy", Character.class, "more than one character");
    }

    @Test
    public void hashesAndArraysBecomeArraysInKeyOrder() throws Exception
    {
        Hashtable h = new Hashtable();
        // Integer keys 0 to 11 hold 100 to 111; the loop below expects each value at its key's
        // index, whatever order the Hashtable enumerates.
        for (int i = 0; i < 12; i++)
        {
            h.put(i, 100 + i);
        }
        int[] converted = (int[]) converter.convert(h, int[].class);
        for (int i = 0; i < 12; i++)
        {
            assertEquals(100 + i, converted[i]);
        }
        // Each element converts on its own: the Integer 1 and the whole Double 2.0 both become
        // longs.
        assertArrayEquals(new long[] {1, 2}, (long[]) converter.convert(new Object[] {1, 2.0}, long[].class));
        assertRefused("s", int[].class, "non-array");
    }
}
