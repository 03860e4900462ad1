/*
 * Checked exception with an optional message and no other data.
 */
package com.weldevex.javamw;

public class ConversionException extends Exception {
	private static final long serialVersionUID = -5866843221673170936L;
	public ConversionException() {}
	public ConversionException(String s) {
		super(s);
	}
}
