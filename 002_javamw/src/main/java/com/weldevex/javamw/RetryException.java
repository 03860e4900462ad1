package com.weldevex.javamw;

/**
 * A connection broken while reading; the attachment names the connection whose session goes.
 */
public class RetryException extends Exception
{
	private final Object attachment;

	/**
	 * There is no message; only the attachment identifies which connection broke.
	 */
	public RetryException(final Object attachment)
	{
		this.attachment = attachment;
	}

	public Object getAttachment()
	{
		return attachment;
	}
}
