package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public abstract class MessageReader {
	private ByteBuffer body = null;
	private ByteBuffer header;
	protected ReadableByteChannel channel;

	public MessageReader(ReadableByteChannel channel) {
		this.channel = channel;
		body = null;
		header = ByteBuffer.allocate(4);
	}

	private boolean readFully(ByteBuffer buffer) throws IOException {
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
			int length = header.asIntBuffer().get();
			if (length < 0) {
				channel.close();
				throw new IOException("Invalid message length: " + length);
			}
			body = ByteBuffer.allocate(length);
		}
		if (!readFully(body))
			return null;
		return body;
	}

	abstract MessageWriter createWriter();
}
