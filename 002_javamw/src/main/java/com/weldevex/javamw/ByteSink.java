package com.weldevex.javamw;

import java.nio.ByteBuffer;

/**
 * Growable output for a reply. rewind() goes back to the start to fill in the length prefix,
 * seekEnd() returns to the end of what was written.
 */
public class ByteSink
{
	private ByteBuffer buffer = ByteBuffer.allocate(128);
	private int end = 0;

	/**
	 * Grows to capacity + count + 128, so the pending write always fits; for example, capacity 128
	 * at position 126 with writeLong gives 264. Copying up to end keeps bytes written past a
	 * rewound position.
	 */
	private void reserve(final int count)
	{
		if (buffer.position() + count > buffer.capacity())
		{
			ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() + count + 128);
			larger.put(buffer.array(), 0, end);
			larger.position(buffer.position());
			buffer = larger;
		}
	}

	private void written()
	{
		// end tracks the furthest byte written, so overwriting the prefix after rewind() does not
		// shrink size().
		end = Math.max(end, buffer.position());
	}

	public void writeByte(final byte value)
	{
		reserve(1);
		buffer.put(value);
		written();
	}

	public void writeInt(final int value)
	{
		reserve(4);
		buffer.putInt(value);
		written();
	}

	public void writeLong(final long value)
	{
		reserve(8);
		buffer.putLong(value);
		written();
	}

	public void writeDouble(final double value)
	{
		reserve(8);
		buffer.putDouble(value);
		written();
	}

	public void writeBytes(final byte[] value)
	{
		reserve(value.length);
		buffer.put(value);
		written();
	}

	public int size()
	{
		return end;
	}

	public void rewind()
	{
		// The next writeInt overwrites the length prefix. Call seekEnd() before appending again.
		buffer.position(0);
	}

	public void seekEnd()
	{
		buffer.position(end);
	}

	// the backing array, which may reach past size()
	public byte[] getBytes()
	{
		return buffer.array();
	}
}
