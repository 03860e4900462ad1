/*
 * Writes a prepared buffer in one attempt and returns true only when every remaining byte went
 * out; the advanced position lets a later call resume. getSelectable exposes the channel for
 * selector registration.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

public abstract class MessageWriter {
	protected WritableByteChannel channel;

	public MessageWriter(WritableByteChannel channel) {
		this.channel = channel;
	}

	public boolean write(ByteBuffer buffer) throws IOException {
		int total = buffer.remaining();
		int count = channel.write(buffer);

		if (count < 0) {
			channel.close();
			return false;
		} else if (count < total) {
			return false;
		}
		return true;
	}

	abstract SelectableChannel getSelectable();
}
