package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Writes replies to a connection without blocking.
 */
public abstract class Transport
{
	protected WritableByteChannel channel;

	public Transport(final WritableByteChannel channel)
	{
		this.channel = channel;
	}

	// writes what is left of the buffer; true once all of it is written
	public boolean write(final ByteBuffer buffer) throws IOException
	{
		// A non-blocking write may take part of the buffer or none. The caller keeps the buffer
		// and retries once the channel is writable.
		channel.write(buffer);
		return !buffer.hasRemaining();
	}

	/**
	 * The channel to register with a selector for write readiness.
	 */
	public abstract SelectableChannel getSelectableChannel();
}
