package com.weldevex.javamw;

/**
 * The result of a failed request: what was thrown, its stack trace cut by Log.trimStackTrace
 */
public class ErrorResult {

	private Exception exception;

	public ErrorResult(Exception exception) {
		this.exception = exception;
		// Trimmed once, here, so every holder of this result sees the cut trace.
		Log.trimStackTrace(exception);
	}

	public Exception getException() {
		return this.exception;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
