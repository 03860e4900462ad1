/*
 * Type converter that rates every conversion as penalty-free and returns each source value
 * unchanged.
 */
package com.weldevex.javamw;

public class NullConverter implements TypeConverter
{
    public int convertPenalty(Object source, Class target)
    {
        return NO_PENALTY;
    }

    public Object convert(Object source, Class target)
    {
        return source;
    }
}
