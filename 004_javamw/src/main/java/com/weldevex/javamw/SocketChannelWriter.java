/*
 * Writer over a socket channel; getSelectableChannel returns that channel so
 * Connection.scheduleWrite can register it for OP_WRITE.
 */
package com.weldevex.javamw;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class SocketChannelWriter extends ChannelWriter {

	public SocketChannelWriter(SocketChannel channel) {
		super(channel);
	}

	public SelectableChannel getSelectableChannel() {
		return (SocketChannel) this.channel;
	}
	
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
