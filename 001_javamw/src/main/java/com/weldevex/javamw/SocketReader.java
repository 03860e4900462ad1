/*
 * Binds MessageReader to a socket and makes replies go back on the same connection.
 */
package com.weldevex.javamw;

import java.nio.channels.SocketChannel;

public class SocketReader extends MessageReader {
	public SocketReader(SocketChannel channel) {
		super(channel);
	}

	public MessageWriter createWriter() {
		return new SocketWriter((SocketChannel)channel);
	}
}
