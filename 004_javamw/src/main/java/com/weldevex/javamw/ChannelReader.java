/*
 * Reads length-prefixed messages from a nonblocking channel over several calls: a 4-byte
 * big-endian size header, then a body of that many bytes. Progress is kept in the header and body
 * fields, so readMessage returns null until a whole message has arrived. Subclasses supply the
 * matching writer.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public abstract class ChannelReader {

	private static final int INITIAL_SIZE = 8192;
	private ByteBuffer body = null;
	private int length;
	private ByteBuffer header;
	protected ReadableByteChannel channel;
	
	public ChannelReader(ReadableByteChannel channel) {
		this.channel = channel;
		this.body = null;
		this.header = ByteBuffer.allocate(4);
	}
	
	/**
	 * True only if this one read filled the buffer's remaining space; false just means more bytes
	 * are pending, while end of stream closes the channel and throws.
	 */
	private boolean readFully(ByteBuffer buffer) throws IOException {
		int remaining = buffer.remaining();
		int actual = this.channel.read(buffer);
		if (actual < 0) {
			this.channel.close();
			throw new IOException("Cannot read from socket");
		} else if (actual < remaining) {
			return false;
		} else {
			return true;
		}		
	}
	
	public ByteBuffer readMessage() throws IOException {
		if (body == null) {
			/*
			 * read message size
			 */
			if (readFully(header)) {
				header.flip();
				length = header.asIntBuffer().get();
				if (length < 0) {
					this.channel.close();
					throw new IOException("Invalid message size");
				}
				// The body starts at no more than 8192 bytes, so a large declared length is not
				// allocated up front; e.g. length 20000 starts at 8192, grows to 16384, then
				// 20000.
				body = ByteBuffer.allocate(Math.min(length, INITIAL_SIZE));
			} else {
				return null;
			}
		}
		/*
		 * read message itself, growing the buffer as its bytes arrive
		 */
		while (readFully(body)) {
			// A declared length of 0 gives a zero-capacity body, which counts as filled at once
			// and is returned empty.
			if (body.position() >= length) {
				return body;
			}
			// Doubling is capped at the declared length, and long arithmetic keeps capacity times
			// two from overflowing int.
			ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) length, body.capacity() * 2L));
			body.flip();
			body = grown.put(body);
		}
		return null;
	}
	
	abstract ChannelWriter createWriter();
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
