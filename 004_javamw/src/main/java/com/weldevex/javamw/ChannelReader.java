package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public abstract class ChannelReader {

	private ByteBuffer body = null;
	private ByteBuffer header;
	protected ReadableByteChannel channel;
	
	public ChannelReader(ReadableByteChannel channel) {
		this.channel = channel;
		this.body = null;
		this.header = ByteBuffer.allocate(4);
	}
	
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
				int length = header.asIntBuffer().get();
				if (length < 0) {
					this.channel.close();
					throw new IOException("Invalid message size");
				}
				body = ByteBuffer.allocate(length);
			} else {
				return null;
			}
		}
		/*
		 * read message itself
		 */
		if (readFully(body)) {
			return body;
		} else {
			return null;
		}
	}
	
	abstract ChannelWriter createWriter();
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
