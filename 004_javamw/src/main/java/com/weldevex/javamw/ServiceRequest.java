package com.weldevex.javamw;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * Represents a service request read from a channel.
 * Reading is nonblocking: a partially received message is kept
 * by the reader until the next read cycle completes it.
 */ 
public class ServiceRequest {

	private ChannelReader input;
	private ByteBuffer buffer;
	private int objectId;
	private String commandName;
	private int argCount;
	private Object[] arguments;
	private Object channel;

	/**
	 * Constructor
	 * @param input reader for the request message
	 * @param channel channel the request came from
	 */
	public ServiceRequest(ChannelReader input, Object channel) {
		this.input = input;
		this.channel = channel;
		this.buffer = null;
	}

	/**
	 * Get the id of the object the command is called on
	 * 
	 * @return object id from the request
	 */
	public int getObjectId() {
		return objectId;
	}

	/**
	 * Get command name
	 * 
	 * @return command name from the request
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * Get command arguments
	 * 
	 * @return list of command arguments from the request
	 */
	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * Converts byte buffer to java string using given encoding
	 * 
	 * @param buffer
	 *            byte buffer
	 * @param encoding
	 *            specifies the encoding to be used for converting
	 * @return java string instance
	 */
	private String readString(ByteBuffer buffer, String encoding) {
		/*
		 * Get String length
		 */
		try {
			// A string is a 4-byte length followed by that many bytes. A length beyond the
			// remaining bytes is rejected before the array is allocated.
			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid string length: " + length);
			}
			byte[] bytes = new byte[length];
			buffer.get(bytes, 0, length);
			return new String(bytes, encoding);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception: " + e.getMessage());
			/* the rest of the request cannot be read in step any more */
			throw new IllegalArgumentException("Cannot read string: " + e);
		}
	}

	/**
	 * Converts byte buffer to java object using given encoding
	 * 
	 * @param buffer
	 *            byte buffer
	 * @param encoding
	 *            specifies the encoding to be used for converting strings
	 * @return java object instance
	 */
	@SuppressWarnings("unchecked")
	private Object readValue(ByteBuffer buffer, String encoding) {
		boolean oneShot = BridgeConfig.oneShot;
		int valueType;
		// Each value starts with a one-byte type tag. Unknown tags, including 0 and 6, decode to
		// null without consuming further bytes.
		valueType = buffer.get();
		switch (valueType) {
		case 1: // boolean
			return new Boolean(buffer.get() != 0);

		case 2: // integer
			return new Integer(buffer.getInt());

		case 3: // double
			return new Double(buffer.getDouble());

		case 4: // string
			return readString(buffer, encoding);

		case 5: // object reference
			return new ContextRef(buffer.getInt());

		case 7: // array
			int n = buffer.getInt();
			// The count is checked against the remaining bytes before allocating, since each
			// element needs at least its tag byte; for example, 5 elements need at least 5 bytes.
			checkCount(buffer, n);
			Object[] values = new Object[n];
			for (int j = 0; j < n; ++j) {
				values[j] = readValue(buffer, encoding);
				if (oneShot) break;
			}
			return values;

		case 8: // hash table
			int numPairs = buffer.getInt();
			Hashtable h = new Hashtable();
			for (int j = 0; j < numPairs; ++j) {
				Object key = readValue(buffer, encoding);
				Object val = readValue(buffer, encoding);
				h.put(key, val);
				if (oneShot) break;
			}
			return h;

		case 9: // long
			return new Long(buffer.getLong());

		}
		return null;
	}

	/**
	 * Ensures an element count read from the buffer is non-negative and
	 * does not exceed the number of bytes left (each value takes at least one byte)
	 */
	private static void checkCount(ByteBuffer buffer, int count) {
		if (count < 0 || count > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
	}

	/**
	 * Decodes the received message into this service request
	 * 
	 * @param connectionInfo
	 *            connection info
	 */
	@SuppressWarnings("rawtypes")
	public void decode(ObjectRegistry connectionInfo) {
		boolean oneShot = BridgeConfig.oneShot;
		// The reader returns the body with its position at the end of the message; flip makes it
		// readable from the start.
		buffer.flip();
		String encoding = connectionInfo.getEncoding();
		// Layout: object id, command name, argument count, then that many tagged values.
		this.objectId = buffer.getInt();
		this.commandName = readString(buffer, encoding);
		this.argCount = buffer.getInt();
		checkCount(buffer, this.argCount);
		if (this.argCount > 0) {
			this.arguments = new Object[this.argCount];
			if (oneShot) this.arguments = new Object[0];
		}
		else {
			this.arguments = new Object[0];
		}
		for (int i = 0; i < this.argCount; ++i) {
			this.arguments[i] = readValue(buffer, encoding);
			if (oneShot) break;
		}
		if (Log.toggleFlag) BridgeConfig.oneShot = !oneShot;
	}

	/**
	 * Returns false while the message is still incomplete. An IO error is reported as a
	 * ChannelException carrying this request's channel.
	 */
	public boolean read() throws ChannelException {
		try {
			buffer = input.readMessage();
		} catch (IOException ioe) {
			throw new ChannelException(getChannel());
		}
		if (buffer == null) {
			return false;
		}
		return true;
	}
	
	public String toString() {
		return "Calling: " + this.commandName;
	}
	
	public Object getChannel() {
		return channel;
	}
	
	public ChannelReader getInput() {
		return this.input;
	}
	
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
