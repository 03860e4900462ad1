/*
 * Contract Invoker uses to rank and coerce arguments: convertPenalty scores a source-to-target
 * conversion, convert performs it.
 */
package com.weldevex.javamw;

public interface TypeConverter
{
    /**
     * NO_CONVERSION marks an impossible conversion; among candidates, the lowest total penalty
     * wins.
     */
    final static int NO_CONVERSION = -1;
    final static int NO_PENALTY = 0;
    final static int EXTENDS_PENALTY = 2;
    final static int BOOLEAN_CONVERSION_PENALTY = 100;
    final static int TOSTRING_PENALTY = 1000;
    final static int INT_TO_DOUBLE_PENALTY = 0x6;
    final static int INT_TO_FLOAT_PENALTY = 0x6;
    final static int INT_TO_LONG_PENALTY = 0x2;
    final static int INT_TO_SHORT_PENALTY = 0x3;
    final static int INT_TO_BYTE_PENALTY = 0x4;
    final static int DOUBLE_TO_FLOAT_PENALTY = 0x2;

    public int convertPenalty(Object source, Class target);

    public Object convert(Object source, Class target) throws ConversionException;
}
