/*
 * Signals that a client connection closed, carrying its session id so JavaServer can drop that
 * session's context.
 */
package com.weldevex.javamw;

public class SocketClosedException extends Exception
{
    private static final long serialVersionUID = 8667333972612353525L;

    private Object sessionID;

    public SocketClosedException(Object id)
    {
        this.sessionID = id;
    }

    public Object sessionID()
    {
        return sessionID;
    }
}
