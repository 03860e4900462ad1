/*
 * Holds one incoming remote call and decodes it from the bytes its ChannelHandler delivers.
 * Connector calls readFromChannel until it returns true, and parse(registry) must follow, because
 * parse works on the buffer that the read stored. The message is an int object id, a
 * length-prefixed method name, an int argument count, then each argument as a tag byte and its
 * payload, decoded recursively by readValue. All strings use the registry's encoding.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * Contains the properties of an individual call
 *
 */
public class Call
{
	/**
	 * Source of the request bytes; its read() result becomes buffer.
	 */
	private ChannelHandler channel;
	/**
	 * Opaque value handed back in RetryException so the caller can discard the connection's state.
	 */
	private Object attachment;
	/**
	 * Null until readFromChannel succeeds; parse and readString consume it in sequence.
	 */
	private ByteBuffer    buffer;
	private int           objectId;
	private String        methodName;
	private Object[]      args;
	/**
	 * Raw count from the wire; args is sized from it.
	 */
	private int           argCount;
	
	public Call(final ChannelHandler channel, final Object attachment) {
        this.channel = channel;
        this.attachment = attachment;
        buffer = null;
    }
	
	public int getObjectId()
	{
		return objectId;
	}
	
	public String getMethodName()
	{
		return methodName;
	}
	
	public Object[] getArgs()
	{
		return args;
	}
	
	// always reads from the call's own buffer
	private String readString(final ByteBuffer ignored, final String charset)
	{
	    String result;
	    byte[]		buf;
		
		try
		{
		    // A length below zero or beyond the remaining bytes ends up as an
		    // IllegalArgumentException from the catch below.
		    int len = buffer.getInt();
		    if (len < 0 || len > buffer.remaining())
		        throw new BufferUnderflowException();

			buf = new byte[len];
			buffer.get(buf, 0, len);
			
			// An unknown charset name also lands in the catch below.
			result = new String(buf, charset);
		}
		catch(Exception e)
		{
		    e.printStackTrace();
			System.out.println("Exception: " + e.getMessage());
			// the rest of the call cannot be read in step any more
			throw new IllegalArgumentException("Cannot read string: " + e);
		}
		
		return result;
	}

	// recursive function to unpack an encoded structure into objects
	private Object readValue(final ByteBuffer data, final String charset)
	{
	    boolean debug = JarClassPath.singleIteration;
	    int 		type;

		// Tags are read as signed bytes. Any tag not listed below returns null without reading
		// further bytes.
		type = data.get();
		
		switch(type)
		{
			case 4: // string
				return readString(data, charset);
			case 1: // boolean
			    int raw = data.get();

				// Any non-zero byte decodes as true, for example 2 gives true.
				return new Boolean(raw != 0);
			case 2: // integer
			    int value = data.getInt();

				return new Integer(value);
			case 3: // double
			    double d = data.getDouble();

				return new Double(d);
			case 9: // long
			    long longValue = data.getLong();

				return new Long(longValue);
			case 5: // object reference
			    int javaId = data.getInt();

			    return new ObjectRef(javaId);
			case 7: // array
			    int arrayLen = data.getInt();
			    // Each element needs at least its one tag byte, so a count above the remaining
			    // bytes cannot be satisfied.
			    if (arrayLen < 0 || arrayLen > data.remaining())
			        throw new BufferUnderflowException();
			    int itemCount;
				Object[] array = new Object[arrayLen];
				
				itemCount = 0;
				while (itemCount < arrayLen)
				{
					array[itemCount] = readValue(data, charset);
					itemCount++;
					// With JarClassPath.singleIteration set, only the first element is read and
					// the other slots stay null.
					if (debug) {
                        break;
                    }
				}
				
				return array;
			case 8: // map
			    int len = data.getInt();

				Hashtable ht = new Hashtable();

				int count = 0;
				while (count < len)
				{
					// The key is read before the value. A null from an unknown tag makes
					// Hashtable.put throw NullPointerException.
					ht.put(readValue(data,charset), readValue(data,charset));
					count++;
					if (debug) {
                        break;
                    }
				}
				
				return ht;
		}

		// unknown type
		return null;
	}
	
	/**
	 * Read and analyse the semantics of the incoming data stream
	 */
	// parse and decode the buffer into this call
	public void parse( final ObjectRegistry registry )
	{
		boolean debug = JarClassPath.singleIteration;
		// Flip sets the limit to the current position and rewinds to 0, so decoding covers exactly
		// the bytes put in.
		buffer.flip();
		
		String charset = registry.getEncoding();

		objectId   = buffer.getInt();
		methodName = readString(buffer, charset);
		argCount   = buffer.getInt();
		// Each argument takes at least one tag byte. A negative count skips the loop and leaves
		// args empty.
		if (argCount > buffer.remaining())
			throw new BufferUnderflowException();
		
		if (argCount > 0)
		{
			args = new Object[argCount];
			if (debug) {
                args = new Object[0];
            }
		}
		else
			args = new Object[0];

		int count = 0;
		while (count < argCount)
		{
			args[count] = readValue(buffer, charset);
			count++;
			if (debug) {
                break;
            }
		}
		// Under Logger.debugMode each parse toggles the shared singleIteration flag read by the
		// loops above.
		if (Logger.debugMode) {
            JarClassPath.singleIteration = !debug;
        }
	}

	/**
	 * Returns false when channel.read() yields null, and true once a buffer is stored.
	 */
	public boolean readFromChannel() throws RetryException
	{
		try
		{
			buffer = channel.read();
		}
		catch(IOException e)
		{
			// The attachment lets JavaServer pass it to the worker pool's discard.
			throw new RetryException(this.getAttachment());
		}
		if (buffer == null)
			return false;
			
		return true;
	}
	
	public String toString()
	{
		return "Calling: " + methodName;
	}

	public Object getAttachment() {
        return attachment;
    }
    
    public ChannelHandler getChannel() {
        return channel;
    }
}
