/*
 * Assembles one message from a non-blocking channel over as many calls as needed. The message is a
 * 4-byte big-endian length, then that many body bytes, and partial progress stays in the fields
 * between calls.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public abstract class MessageReader {
	private static final int INITIAL_SIZE = 8192;
	private ByteBuffer body = null;
	private int length;
	private ByteBuffer header;
	protected ReadableByteChannel channel;

	public MessageReader(ReadableByteChannel channel) {
		this.channel = channel;
		body = null;
		header = ByteBuffer.allocate(4);
	}

	private boolean readFully(ByteBuffer buffer) throws IOException {
		// One read only; true means the buffer was filled, and end of stream closes the channel
		// and throws.
		int total = buffer.remaining();
		int bytes = channel.read(buffer);

		if (bytes < 0) {
			channel.close();
			throw new IOException();
		} else if (bytes < total) {
			return false;
		}
		return true;
	}

	public ByteBuffer readMessage() throws IOException {
		if (body == null) {
			if (!readFully(header))
				return null;
			header.flip();
			length = header.asIntBuffer().get();
			if (length < 0) {
				channel.close();
				throw new IOException("Invalid message length: " + length);
			}
			body = ByteBuffer.allocate(Math.min(length, INITIAL_SIZE));
		}
		// the body grows as its bytes arrive, not to the length the header claims
		while (readFully(body)) {
			if (body.position() >= length)
				return body;
			// Example: length 20000 reads into 8192, then 16384, then 20000 bytes; long arithmetic
			// keeps doubling from overflowing.
			ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) length, body.capacity() * 2L));
			body.flip();
			body = grown.put(body);
		}
		return null;
	}

	abstract MessageWriter createWriter();
}
