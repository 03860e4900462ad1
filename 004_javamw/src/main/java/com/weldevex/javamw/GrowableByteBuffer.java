package com.weldevex.javamw;

import java.nio.ByteBuffer;

/**
 * Output buffer for a response that grows as values are put into it
 */
public class GrowableByteBuffer {

	private ByteBuffer buffer = ByteBuffer.allocate(128);

	/**
	 * Make room for the given number of bytes beyond the position
	 */
	private void ensureCapacity(int count) {
		if (this.buffer.position() + count > this.buffer.capacity()) {
			// Grows by the full count plus 128. With capacity 128 and position 125, putLong needs
			// 133, so the new capacity is 128 + 8 + 128 = 264.
			ByteBuffer larger = ByteBuffer.allocate(this.buffer.capacity() + count + 128);
			// Flipping copies just the bytes up to the old position, and leaves larger positioned
			// right after them.
			this.buffer.flip();
			larger.put(this.buffer);
			this.buffer = larger;
		}
	}

	public void putByte(byte b) {
		ensureCapacity(1);
		this.buffer.put(b);
	}

	public void putBytes(byte[] bytes) {
		ensureCapacity(bytes.length);
		this.buffer.put(bytes);
	}

	public void putInt(int value) {
		ensureCapacity(4);
		this.buffer.putInt(value);
	}

	public void putLong(long value) {
		ensureCapacity(8);
		this.buffer.putLong(value);
	}

	public void putDouble(double value) {
		ensureCapacity(8);
		this.buffer.putDouble(value);
	}

	public int position() {
		return this.buffer.position();
	}

	public void flip() {
		this.buffer.flip();
	}

	public void rewind() {
		this.buffer.rewind();
	}

	/**
	 * @return the backing array, which may reach past what was put
	 */
	public byte[] toByteArray() {
		// Only the bytes before position() were put. The rest of the array is unwritten.
		return this.buffer.array();
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
