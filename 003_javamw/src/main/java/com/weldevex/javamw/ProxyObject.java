/*
 * Refers to an object by numeric id; WorkRequest resolves it through the session context.
 */
package com.weldevex.javamw;

public class ProxyObject
{
    public int id;

    public ProxyObject(int id)
    {
        this.id = id;
    }
}
