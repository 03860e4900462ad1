package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads one message from a connection without blocking: its int length, then its body.
 */
public abstract class ChannelHandler
{
	protected ReadableByteChannel channel;
	private final ByteBuffer header = ByteBuffer.allocate(4);
	private ByteBuffer body = null;

	public ChannelHandler(final ReadableByteChannel channel)
	{
		this.channel = channel;
	}

	// reads what the channel has; true once the buffer is full
	private boolean fill(final ByteBuffer buffer) throws IOException
	{
		if (channel.read(buffer) < 0)
		{
			channel.close();
			throw new IOException("Connection closed by peer");
		}
		return !buffer.hasRemaining();
	}

	// the whole message body, or null while it is incomplete
	public ByteBuffer read() throws IOException
	{
		if (body == null)
		{
			if (!fill(header))
				return null;
			header.flip();
			int length = header.getInt();
			if (length < 0)
			{
				channel.close();
				throw new IOException("Invalid message length: " + length);
			}
			body = ByteBuffer.allocate(length);
		}
		return fill(body) ? body : null;
	}

	public abstract Transport createTransport();
}
