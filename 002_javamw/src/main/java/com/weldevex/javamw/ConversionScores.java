package com.weldevex.javamw;

/**
 * Converts argument values to parameter types; matchScore ranks the candidate overloads:
 * 0 is an exact match, higher values are looser matches, -1 means no conversion.
 */
public interface ConversionScores
{
	/**
	 * Must return exactly -1 to refuse, because Dispatcher adds any other value to the total.
	 */
	public int matchScore(Object value, Class type);

	public Object convert(Object value, Class type) throws ConversionException;
}
