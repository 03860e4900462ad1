/*
 * Decodes one client call from a framed message: readData pulls the payload through the DataReader
 * and reports whether it is complete, then parseData reads the object id, the method name and the
 * argument values from it. The payload holds an int object id, a length-prefixed string, an int
 * argument count and that many values, each led by a type byte from Protocol. readData must return
 * true before parseData runs, since inBuff stays null until then.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class ClientRequest {
	private DataReader read;
	private ByteBuffer inBuff;
	private int objectID;
	private String methodName;
	private int numArgs;
	private Object args[];
	private Object sessionID;
	
	public ClientRequest(DataReader r, Object id) {
		read = r;
		sessionID = id;
		inBuff = null;
	}
	
	public int object() {
		return objectID;
	}

	public String method() {
		return methodName;
	}
	
	public Object[] args() {
		return args;
	}

	/**
	 * Reads an int byte count followed by that many bytes and decodes them with the client's
	 * charset; for "ab" in UTF-8 the bytes are 00 00 00 02 61 62. A negative count, a count past
	 * the remaining bytes or an unknown charset name all end as IllegalArgumentException.
	 */
	private String parseString(ByteBuffer buffer, String encoding) {
		try {
			int strLen = buffer.getInt();
			if (strLen < 0 || strLen > buffer.remaining()) {
				throw new BufferUnderflowException();
			}
			byte[] data_chars = new byte[strLen];
			buffer.get(data_chars, 0, strLen);

			return new String(data_chars, encoding);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception: " + e.getMessage());
			// the rest of the request cannot be read in step any more
			throw new IllegalArgumentException("Cannot read string: " + e);
		}
	}

	/**
	 * Reads one type byte and decodes the value after it, recursing for array elements and hash
	 * entries; an unrecognised tag returns null after consuming only the tag byte.
	 */
	private Object parseValue(ByteBuffer buff, String encoding) {
		byte type = buff.get();
		switch (type) {
			case Protocol.BOOL:
				// Decode Boolean type
				return new Boolean(buff.get() != (byte)0);
			case Protocol.INT:
				// Decode Integer type
				return new Integer(buff.getInt());
			case Protocol.LONG: {
				// Decode long type
				return new Long(buff.getLong());
			}
			case Protocol.DOUBLE:
				// Decode Double type
				return new Double(buff.getDouble());
			case Protocol.STRING:
				// Decode String type
				return parseString(buff, encoding);
			case Protocol.OBJECT:
				// Decode pointer
				return new ProxyObject(buff.getInt());
			case Protocol.ARRAY: {
				// Decode Array type;
				int elements = buff.getInt();
				// Each element takes at least its one tag byte, so a count above the remaining
				// bytes cannot be valid.
				if (elements < 0 || elements > buff.remaining()) {
					throw new BufferUnderflowException();
				}
				Object[] arr = new Object[elements];
				for (int i = 0; i < elements; i++) {
					arr[i] = parseValue(buff, encoding);
				}
				return arr;
			}
			case Protocol.HASH: {
				// Decoding hashes
				int elements = buff.getInt();
				Hashtable hash = new Hashtable();
				for (int i = 0; i < elements; i++) {
					Object key = parseValue(buff, encoding);
					Object val = parseValue(buff, encoding);
					hash.put(key, val);
				}
				return hash;
			}
			default:
				break;
		}
		return null;
	}

	public void parseData(SessionContext ctx) {
		inBuff.flip();

		String enc = ctx.clientEncoding();

		// Parse object id
		objectID = inBuff.getInt();

		// Parse the name of the method
		methodName = parseString(inBuff, enc);

		// Parse the number of method arguments
		numArgs = inBuff.getInt();
		// Same bound as for arrays, since each argument starts with a tag byte; a zero or negative
		// count leaves args as an empty array.
		if (numArgs > inBuff.remaining()) {
			throw new BufferUnderflowException();
		}
		if (numArgs > 0) {
			args = new Object[numArgs];
		} else {
			args = new Object[0];
		}
		// Parse the method arguments
		for (int i = 0; i < numArgs; i++) {
			args[i] = parseValue(inBuff, enc);
		}
	}
	
	public boolean readData() throws SocketClosedException {
		try {
			inBuff = read.readData();
		} catch (IOException e) {
			throw new SocketClosedException(sessionID());
		}
		
		// Null from the reader means the message has not fully arrived yet, so the caller waits
		// for more data.
		if (inBuff == null) {
			return false;
		}
		
		return true;
	}

	public String toString() {
		return "Calling: " + methodName;
	}

	public Object sessionID() {
		return sessionID;
	}
	
	public DataReader reader() {
		return read;
	}
}
