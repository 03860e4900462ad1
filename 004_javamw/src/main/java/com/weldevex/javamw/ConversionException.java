/*
 * Checked exception with an optional message; it adds nothing beyond its serialization id.
 */
package com.weldevex.javamw;

public class ConversionException extends Exception {

	private static final long	serialVersionUID	= -5866843221673170936L;

	public ConversionException() {
		super();
	}

	public ConversionException(String msg) {
		super(msg);
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
