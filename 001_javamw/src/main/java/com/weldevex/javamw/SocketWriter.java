/*
 * MessageWriter on a socket, exposing it as a SelectableChannel so Connector.queueResponse can
 * register it.
 */
package com.weldevex.javamw;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class SocketWriter extends MessageWriter {
	public SocketWriter(SocketChannel channel) {
		super(channel);
	}

	public SelectableChannel getSelectable() {
		return (SocketChannel)channel;
	}
}
