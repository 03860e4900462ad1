/*
 * The checked failure that ConversionScores.convert throws, with a message saying why the value
 * was refused.
 */
package com.weldevex.javamw;

public class ConversionException extends Exception
{
	public ConversionException(final String message)
	{
		super(message);
	}
}
