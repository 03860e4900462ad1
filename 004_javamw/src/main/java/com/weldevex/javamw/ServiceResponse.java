/*
 * Encodes one return value into a length-prefixed message and sends it over a nonblocking channel,
 * possibly over several writes. encode must come before flushBuffer: it writes a 4-byte
 * placeholder and a tagged value, then patches the placeholder with the body length. flushBuffer
 * is then called until it returns true. Each value starts with a one-byte tag: 0 null, 1 boolean,
 * 2 int, 3 double, 4 string, 5 object handle, 6 error, 7 array, 8 hash table, 9 long.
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

/**
 * Represents a response to a service request.
 * Encodes the response value and writes it to the channel.
 */
@SuppressWarnings("rawtypes")
public class ServiceResponse {

	private ObjectRegistry settings;
	private GrowableByteBuffer output;
	private ByteBuffer buffer;
	private ChannelWriter channel;
	
	private void writeByte(byte b) {
		this.output.putByte(b);
	}

	/**
	 * A null string and a string that fails to encode are both written as length 0, so the reader
	 * sees an empty string.
	 */
	private void writeString(String s) {
		if (s == null) {
			this.output.putInt(0);
			return;
		} else {
			byte[] bytes;
			try {
				bytes = s.getBytes(settings.getEncoding());
			} catch (Exception e) {
				System.out.println("Exception: " + e.getMessage());
				this.output.putInt(0);
				return;
			}
			this.output.putInt(bytes.length);
			this.output.putBytes(bytes);
		}
	}

	private boolean isInRange(double num, double low, double high) {
		return
			num != Double.NEGATIVE_INFINITY &&
			num != Double.POSITIVE_INFINITY &&
			num != Double.NaN &&
			num >= low && num <= high;
	}
	
	/**
	 * Picks the narrowest tag the value fits: e.g. 5L is sent with int tag 2, 5000000000L with
	 * long tag 9, and anything beyond long range as a double.
	 */
	private void writeNumber(Number n) {
		if (isInRange(n.doubleValue(), Integer.MIN_VALUE, Integer.MAX_VALUE)) {
			writeByte((byte) 2);
			this.output.putInt(n.intValue());
		} else if (isInRange(n.doubleValue(), Long.MIN_VALUE, Long.MAX_VALUE)) {
			writeByte((byte) 9);
			this.output.putLong(n.longValue());
		} else {
			writeByte((byte) 3);
			this.output.putDouble(n.doubleValue());
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean isNumber(Object o) {
		return 
			(o instanceof Number) &&
			!(o instanceof BigDecimal) &&
			!(o instanceof BigInteger);
	}
	
	private void writeValue(Object o) {
		boolean oneShot = BridgeConfig.oneShot;
		if (o == null) {
			writeByte((byte) 0);
			return;
		}
		
		if (o instanceof String) {
			writeByte((byte) 4);
			writeString((String) o);
			return;
		}
		
		// When the registry says to always use Java objects, numbers skip this branch and are sent
		// as object handles. Float, Double and other Number types end here as doubles.
		if (isNumber(o) && !settings.getAlwaysUseJavaObjects()) {
			if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
				writeByte((byte) 2);
				output.putInt(((Number) o).intValue());
				if (!oneShot) return;
			}
			if (o instanceof Long) {
				writeNumber((Number) o);
				if (!oneShot) return;
			}
			writeByte((byte) 3);
			output.putDouble(((Number) o).doubleValue());
			return;
		}
		
		if (o instanceof Boolean) {
			writeByte((byte) 1);
			output.putByte((byte) (((Boolean) o).booleanValue() ? 1 : 0));
			return;
		}
		
		if (o.getClass().isArray()) {
			int len = Array.getLength(o);
			writeByte((byte) 7);
			output.putInt(len);
			for (int i = 0; i < len; i++) {
				writeValue(Array.get(o, i));
				if (oneShot) return;
			}
			return;
		}
		
		if (o instanceof Hashtable) {
			Hashtable h = (Hashtable) o;
			writeByte((byte) 8);
			output.putInt(h.size());
			for (Enumeration en = h.keys(); en.hasMoreElements();) {
				Object key = en.nextElement();
				writeValue(key);
				writeValue(h.get(key));
				if (oneShot) return;
			}
			return;
		}
		
		// Errors are sent as class name, message and full stack trace text, followed by a handle
		// to the exception stored in the registry.
		if (o instanceof ErrorResult) {
			Exception ee = ((ErrorResult) o).getException();
			writeByte((byte) 6);
			writeString(ee.getClass().getName());
			writeString(ee.getMessage());
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ee.printStackTrace(pw);
			writeString(sw.toString());
			
			output.putInt(settings.putObject(ee));
			return;
		}
		
		// Any other object is stored in the registry and sent as its integer handle.
		writeByte((byte) 5);
		output.putInt(settings.putObject(o));
	}

	private void startMessage() {
		this.output = new GrowableByteBuffer();
		this.output.putInt(0);
		this.buffer = null;
	}

	/**
	 * Writes the body length over the placeholder: a 10-byte body ends at position 14, so 10 is
	 * stored. The wrapped buffer covers bytes 0 to pos for flushBuffer.
	 */
	private void finishMessage() {
		int pos = output.position();
		this.output.flip();
		this.output.putInt(pos - 4);
		this.output.rewind();
		this.buffer = ByteBuffer.wrap(this.output.toByteArray(), 0, pos);
	}

	public ServiceResponse(ChannelWriter channel, ObjectRegistry settings) {
		this.channel = channel;
		this.settings = settings;
	}
	
	public void encode(Object value) {
		this.startMessage();
		this.writeValue(value);
		this.finishMessage();
	}

	public boolean flushBuffer() throws IOException {		
		return channel.writeFully(buffer);
	}

	public ChannelWriter getChannel() {
		return channel;
	}
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
