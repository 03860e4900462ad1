/*
 * Collects bytes and big-endian primitives in a heap ByteBuffer that starts at 128 bytes and is
 * replaced by a larger copy whenever a put would not fit.
 */
package com.weldevex.javamw;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferWriter {

	private ByteBuffer buffer; 

	public ByteBufferWriter(){
		buffer = ByteBuffer.allocate(128);
	}

	/**
	 * Grows to capacity plus needed bytes plus 128 spare: capacity 128, position 126, add 4 gives
	 * a 260-byte buffer holding the 126 written bytes, position still 126.
	 */
	private void ensureCapacity(int add){
		if(buffer.position()+add > buffer.capacity()){
			ByteBuffer larger = ByteBuffer.allocate(buffer.capacity()+add+128);
			buffer.flip();
			larger.put(buffer);
			buffer = larger;
		}
	}

	public ByteBuffer putByte(byte b){
		ensureCapacity(1);
		return buffer.put(b);
	}
	
	public ByteBuffer putBytes(byte[] b){
		ensureCapacity(b.length);
		return buffer.put(b);
	}

	public ByteBuffer putInt(int value){
		ensureCapacity(4);
		return buffer.putInt(value);
	}

	public ByteBuffer putDouble(double d){
		ensureCapacity(8);
		return buffer.putDouble(d);
	}

	public ByteBuffer putLong(long l){
		ensureCapacity(8);
		return buffer.putLong(l);
	}

	public int position(){
		return buffer.position();
	}

	public Buffer flip(){
		return buffer.flip();
	}

	public Buffer rewind(){
		return buffer.rewind();
	}

	/**
	 * Returns the whole backing array, sized to capacity; only the first position() bytes were
	 * written.
	 */
	public byte[] toArray(){
		return buffer.array();
	}

}
