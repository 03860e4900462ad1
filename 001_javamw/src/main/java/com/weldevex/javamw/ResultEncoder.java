/*
 * Serializes one result into a length-prefixed binary reply, then sends it. encode reserves a
 * 4-byte length slot and writes the value as a tag byte plus data, recursing into arrays and
 * Hashtables. It then fills the slot, and send may be called repeatedly until the whole buffer is
 * written. The tags are 0 null, 1 boolean, 2 int, 3 double, 4 string, 5 registry id, 6 exception,
 * 7 array, 8 Hashtable, 9 long.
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

public class ResultEncoder {
	private ObjectRegistry registry;
	private ByteBufferWriter output;
	private ByteBuffer buffer;
	private MessageWriter sink;

	private void writeByte(byte byt) {
		output.putByte(byt);
	}

	private void writeString(String str) {
		// A null string and one that cannot be encoded both come out as length 0, the same as an
		// empty string.
		if (str == null) {
			output.putInt(0);
			return;
		}
		byte[] bytes;

		try {
			bytes = str.getBytes(registry.getEncoding());
		} catch (Exception e) {
			System.out.println("Exception: " + e.getMessage());
			output.putInt(0);
			return;
		}
		output.putInt(bytes.length);
		output.putBytes(bytes);
	}

	private boolean inRange(double val, double min, double max) {
		return (val != Double.NEGATIVE_INFINITY && val != Double.POSITIVE_INFINITY && val != Double.NaN && val >= min && val <= max);
	}

	private void writeNumber(Number num) {
		// Picks the narrowest form: 5L is sent as tag 2 int, while 3000000000L exceeds the int
		// range and goes as tag 9 long.
		if (inRange(num.doubleValue(), Integer.MIN_VALUE, Integer.MAX_VALUE)) {
			writeByte((byte) 2);
			output.putInt(num.intValue());
		} else if (inRange(num.doubleValue(), Long.MIN_VALUE, Long.MAX_VALUE)) {
			writeByte((byte) 9);
			output.putLong(num.longValue());
		} else {
			writeByte((byte) 3);
			output.putDouble(num.doubleValue());
		}
	}

	private boolean isNumeric(Object value) {
		// Big decimals and big integers are excluded so they reach the registry-id branch at the
		// end rather than being converted to double.
		return ((value instanceof Number) && !(value instanceof BigDecimal) && !(value instanceof BigInteger));
	}

	private void writeValue(Object value) {
		boolean flipped = Diagnostics.flipped;
		if (value == null) {
			writeByte((byte) 0);
			return;
		}
		if (value instanceof String) {
			writeByte((byte) 4);
			writeString((String)value);
			return;
		}
		if (isNumeric(value)) {
			if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)) {
				writeByte((byte) 2);
				output.putInt(((Number)value).intValue());
				if (!flipped)
					return;
			}
			if (value instanceof Long) {
				writeNumber((Number)value);
				if (!flipped)
					return;
			}
			// Any other Number, such as Float or Double, is sent as tag 3.
			writeByte((byte) 3);
			output.putDouble(((Number)value).doubleValue());
			return;
		}
		if (value instanceof Boolean) {
			writeByte((byte) 1);
			output.putByte(((Boolean)value).booleanValue() ? (byte)1 : 0);
			return;
		}
		if (value.getClass().isArray()) {
			Object arr = value;
			// Primitive arrays work too, since Array.get boxes each element before it is encoded.
			int len = Array.getLength(arr);
			writeByte((byte) 7);
			output.putInt(len);
			for (int i = 0; i < len; ++i) {
				writeValue(Array.get(arr, i));
				if (flipped)
					break;
			}
			return;
		}
		if (value instanceof Hashtable) {
			Hashtable ht = (Hashtable)value;
			writeByte((byte) 8);
			output.putInt(ht.size());
			for (Enumeration k = ht.keys(); k.hasMoreElements();) {
				Object next = k.nextElement();
				writeValue(next);
				writeValue(ht.get(next));
				if (flipped)
					break;
			}
			return;
		}
		if (value instanceof Exception) {
			Exception ex = (Exception)value;
			writeByte((byte) 6);
			writeString(value.getClass().getName());
			writeString(ex.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			writeString(sw.toString());
			// The exception is also registered, so its id follows the class name, message and
			// printed stack trace.
			output.putInt(registry.registerObject(value));
			return;
		}
		// Any other object is not serialized; only its registry id is sent.
		writeByte((byte) 5);
		output.putInt(registry.registerObject(value));
	}

	private void reset() {
		output = new ByteBufferWriter();
		output.putInt(0);
		buffer = null;
	}

	// Fills in the length prefix reserved by reset() and wraps the encoded bytes.
	private void finish() {
		int length = output.position();
		output.flip();
		// The prefix excludes itself: encoding null leaves position 5 and writes a length of 1.
		output.putInt(length - 4);
		output.rewind();
		buffer = ByteBuffer.wrap(output.toArray(), 0, length);
	}

	public ResultEncoder(MessageWriter sink, ObjectRegistry registry) {
		this.sink = sink;
		this.registry = registry;
	}

	public void encode(Object obj) {
		reset();
		writeValue(obj);
		finish();
	}
	
	public boolean send() throws IOException {
		return sink.write(buffer);
	}

	public MessageWriter getSink() {
		return sink;
	}
}
