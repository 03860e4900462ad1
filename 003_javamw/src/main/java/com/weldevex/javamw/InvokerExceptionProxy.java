/*
 * Wraps an exception caught while running a request so it travels back as that request's result.
 */
package com.weldevex.javamw;

public class InvokerExceptionProxy
{
    private Exception exception = null;

    public InvokerExceptionProxy(Exception ex) {
        exception = ex;
        Debug.cutStackTrace(exception);
    }

    public Exception getException() {
        return exception;
    }
}
