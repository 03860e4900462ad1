package com.weldevex.javamw;

/**
 * A failed call's result: what was thrown, its stack trace cut by Logger.trimStackTrace.
 */
public class ExceptionHolder
{
	private final Exception exception;

	public ExceptionHolder(final Exception exception)
	{
		this.exception = exception;
		// The trace is trimmed here, before the reply that carries it is written.
		Logger.trimStackTrace(exception);
	}

	public Exception getException()
	{
		return exception;
	}
}
