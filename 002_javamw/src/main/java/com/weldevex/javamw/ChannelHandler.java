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
	private int length;

	public ChannelHandler(final ReadableByteChannel channel)
	{
		this.channel = channel;
	}

	// reads what the channel has; true once the buffer is full
	private boolean fill(final ByteBuffer buffer) throws IOException
	{
		// A negative count means end of stream. Zero bytes just means nothing has arrived yet, and
		// the method returns false.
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
			// The header may also arrive over several calls; its buffer keeps its position between
			// them.
			if (!fill(header))
				return null;
			header.flip();
			// The length is read in the buffer's byte order, which defaults to big-endian.
			length = header.getInt();
			if (length < 0)
			{
				channel.close();
				throw new IOException("Invalid message length: " + length);
			}
			// Starts at no more than 8192 bytes, so a large claimed length allocates nothing up
			// front. For a length of 20000 the body grows 8192, then 16384, then 20000.
			body = ByteBuffer.allocate(Math.min(length, 8192));
		}
		// the body grows as its bytes arrive, not to the length the header claims
		while (fill(body))
		{
			if (body.position() >= length)
				return body;
			// Long arithmetic keeps the doubling from overflowing int near the maximum length.
			ByteBuffer grown = ByteBuffer.allocate((int)Math.min((long)length, body.capacity() * 2L));
			body.flip();
			body = grown.put(body);
		}
		return null;
	}

	public abstract Transport createTransport();
}
