/*
 * Ten byte tags, 0 through 9, one per kind of value; each must stay distinct so a kind can be told
 * from its code.
 */
package com.weldevex.javamw;

public interface Protocol
{
    final static byte NULL = (byte)0;
    final static byte BOOL = (byte)1;
    final static byte INT = (byte)2;
    final static byte DOUBLE = (byte)3;
    final static byte STRING = (byte)4;
    final static byte OBJECT = (byte)5; // implies ProxyObject
    final static byte EXCEPTION = (byte)6;
    final static byte ARRAY = (byte)7;
    final static byte HASH = (byte)8;
    final static byte LONG = (byte)9;
}
