/*
 * Reader over a socket channel whose createWriter wraps that same channel, so replies go back
 * where requests came from.
 */
package com.weldevex.javamw;

import java.nio.channels.SocketChannel;

public class SocketChannelReader extends ChannelReader {

	public SocketChannelReader(SocketChannel channel) {
		super(channel);
	}
	
	public ChannelWriter createWriter() {
		return new SocketChannelWriter((SocketChannel) this.channel);
	}
	
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
