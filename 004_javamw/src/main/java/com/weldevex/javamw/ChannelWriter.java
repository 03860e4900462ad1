package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Base for nonblocking writers. Subclasses expose the channel so that a pending response can be
 * registered with a selector.
 */
public abstract class ChannelWriter {

	protected WritableByteChannel channel;
	
	public ChannelWriter(WritableByteChannel channel) {
		this.channel = channel;
	}

	/**
	 * Write the remaining data of the specified buffer to the channel;
	 * the buffer's position advances by the number of bytes written
	 * 
	 * @param buffer
	 * @return true if all remaining bytes were successfully written, otherwise false
	 * @throws IOException
	 */
	public boolean writeFully(ByteBuffer buffer) throws IOException {
		int total = buffer.remaining();
		int actual = channel.write(buffer);
		// A negative count closes the channel and reports the buffer as not written.
		if (actual < 0) {
			channel.close();
			return false;
		} else if (actual < total) {
			return false;
		} else {
			return true;
		}
	}
	
	abstract SelectableChannel getSelectableChannel();
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
