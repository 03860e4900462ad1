/*
 * Encodes a reply value into one framed message and hands it to the DataWriter. setResponse must
 * run before writeData: it starts a growable buffer with a 4-byte placeholder, writes the value as
 * a Protocol type byte plus its data, then patches the placeholder with the payload length and
 * wraps the filled bytes for sending. Values the wire format cannot hold directly are stored in
 * the SessionContext and sent as an int id.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientResponse {
	private GrowableByteBuffer outmsg;
	private ByteBuffer outmsg_final;
	private SessionContext context;
	private DataWriter writer;
	
	private void writeType(byte type) {
		outmsg.put(type);
	}
	
	/**
	 * A null string and one that fails to encode are both written as length 0, the same bytes as
	 * an empty string.
	 */
	private void writeString(String s) {
		if (s == null) {
			// Writing null string
			outmsg.putInt(0);
			return;
		}
		byte[] bytes;
		try {
			bytes = s.getBytes(context.clientEncoding());
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			// Error while translating string
			// Writing null string
			outmsg.putInt(0);
			return;
		}

		// Write integer length of string and string representation
		outmsg.putInt(bytes.length);
		outmsg.put(bytes);
	}
	
	private boolean fits(double d, double min, double max) {
		if (d == Double.NEGATIVE_INFINITY) return false;
		if (d == Double.POSITIVE_INFINITY) return false;
		if (d == Double.NaN) return false;
		if (d >= min && d <= max) {
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the narrowest of INT, LONG and DOUBLE whose range holds the value's double form; for
	 * example 3000000000 exceeds Integer.MAX_VALUE 2147483647 and is sent as LONG.
	 */
	private void putBigIntNumber(Number value) {
		if (fits(value.doubleValue(), Integer.MIN_VALUE, Integer.MAX_VALUE)) {
			// Encode Integer
			writeType(Protocol.INT);
			outmsg.putInt(value.intValue());
		} else if (fits(value.doubleValue(), Long.MIN_VALUE, Long.MAX_VALUE)) {
			// Encode Long
			writeType(Protocol.LONG);
			outmsg.putLong(value.longValue());
		} else {
			// Encode Double
			writeType(Protocol.DOUBLE);
			outmsg.putDouble(value.doubleValue());
		}
	}
	
	/**
	 * BigDecimal and BigInteger are excluded, so they reach the object-id branch at the end of
	 * writeObject.
	 */
	private boolean isNumber(Object value) {
		if ((value instanceof Number) &&
		   !(value instanceof BigDecimal) &&
		   !(value instanceof BigInteger)) return true;
		return false;
	} 
		
	/**
	 * The checks run in order, so a String is never sent as an object, numbers go to the object-id
	 * branch when the context asks for Java objects, and Float, Double or other Number types
	 * become DOUBLE.
	 */
	private void writeObject(Object value) {
		if (value == null) {
			writeType(Protocol.NULL);
		} else if (value instanceof String) {
			writeType(Protocol.STRING);
			writeString((String) value);
		} else if (isNumber(value) && !context.isAlwaysUseJavaObjects()){
			if ((value instanceof Integer) || 
				(value instanceof Short) ||
				(value instanceof Byte)) {
				// Encode Integer
				writeType(Protocol.INT);
				outmsg.putInt(((Number) value).intValue());
			} else if (value instanceof Long) {
				putBigIntNumber((Number) value);
			} else {
				// Encode Double
				writeType(Protocol.DOUBLE);
				outmsg.putDouble(((Number) value).doubleValue());
			}

		} else if (value instanceof Boolean) {
			writeType(Protocol.BOOL);
			outmsg.put((byte) (((Boolean) value).booleanValue() ? 1 : 0));
		} else if (value.getClass().isArray()) {
			// Reflection handles primitive arrays too; each element is boxed by Array.get and
			// encoded recursively.
			int length = Array.getLength(value);
			writeType(Protocol.ARRAY);
			outmsg.putInt(length);
			for (int i = 0; i < length; i++) {
				writeObject(Array.get(value, i));
			}
		} else if (value instanceof Hashtable) {
			Hashtable ht = (Hashtable) value;
			writeType(Protocol.HASH);
			// The count is followed by alternating key and value encodings, the order in which the
			// request decoder reads them back.
			outmsg.putInt(ht.size());
			Enumeration e = ht.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				// Write key
				writeObject(key);
				// Write value
				writeObject(ht.get(key));
			}
		} else if (value instanceof InvokerExceptionProxy) {
			// Encoding the message from InvokerExceptionProxy
			Exception ex = ((InvokerExceptionProxy) value).getException();
			// Write object type
			writeType(Protocol.EXCEPTION);

			// Write exception class
			writeString(ex.getClass().getName());

			// Write exception message
			writeString(ex.getMessage());
			
			// preparing and Write stacktrace
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			writeString(sw.toString());

			// Add exception to saved
			outmsg.putInt(context.putObject(ex));
		} else {
			// Write object 


			
			writeType(Protocol.OBJECT);

			// Add the object to save objects table
			outmsg.putInt(context.putObject(value));
		}
	}
	private void initBuffer() {
		outmsg = new GrowableByteBuffer();
		// Reserve 4 bytes for length
		outmsg.putInt(0);
		
		outmsg_final = null;
	}
	
	/**
	 * Example: an Integer reply writes 1 tag byte and 4 value bytes after the placeholder, so len
	 * is 9, the prefix becomes 5 and the final buffer covers bytes 0 to 8.
	 */
	private void finishBuffer() {
		int len = outmsg.position();
		outmsg.flip();
		outmsg.putInt(len - 4);
		outmsg.rewind();
		outmsg_final = ByteBuffer.wrap(outmsg.buffer(), 0, len);
	}
	// ----------------------------------------------------------------------------------------------------
	
	public ClientResponse(DataWriter w, SessionContext c) {
		writer = w;
		context = c;
	}
	
	public void setResponse(Object resp) {
		initBuffer();
		writeObject(resp);
		finishBuffer();
	}
	
	/**
	 * Returns false after a partial write; the buffer keeps its position, so calling again resumes
	 * where it stopped.
	 */
	public boolean writeData() throws IOException {
		return writer.writeData(outmsg_final);
	}
	
	public DataWriter writer() {
		return writer;
	}

}
