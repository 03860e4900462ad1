package com.weldevex.javamw;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class GrowableByteBuffer {

    private static final int START_SIZE = 128;
    private static final int ALLOC_STEP = 128;

    private void checkSize(int size) {
    	// The new capacity is the old one plus the request plus ALLOC_STEP. For example, at 126 of
    	// 128 bytes, putInt grows the buffer to 260. After flip and put, the position stays where
    	// the old one was.
    	if (impl.position() + size > impl.capacity()) {
    		// reallocate
    		ByteBuffer nb = ByteBuffer.allocate(impl.capacity() + size + ALLOC_STEP);
    		impl.flip();
    		nb.put(impl);
    		impl = nb;
    	}
    }
    
    public GrowableByteBuffer() {}
    
    private ByteBuffer impl = ByteBuffer.allocate(START_SIZE);



    // each put grows the buffer first if the data would not fit
    public ByteBuffer put(byte b) {
    	checkSize(1);
		return impl.put(b);
	}
	public ByteBuffer put(byte[] src) {
		checkSize(src.length);
		return impl.put(src);
	}
	public ByteBuffer putInt(int src) {
		checkSize(4);
		return impl.putInt(src);
	}
	public ByteBuffer putDouble(double src) {
		checkSize(8);
		return impl.putDouble(src);
	}
	public ByteBuffer putLong(long src) {
		checkSize(8);
		return impl.putLong(src);
	}

	public int position() {
		return impl.position();
	}
	public Buffer flip() {
		return impl.flip();
	}
	public Buffer rewind() {
		return impl.rewind();
	}
	
	/**
	 * Returns the backing array of the buffer.
	 * This includes the allocated but not yet used space up to capacity.
	 * @return the backing array
	 */
	
	public byte[] buffer() {
		return impl.array();
	}
}
