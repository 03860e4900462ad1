/*
 * Reads length-prefixed messages from a channel without blocking, keeping partial progress between
 * calls: a 4-byte big-endian length, then that many payload bytes. readData returns null until the
 * whole message has arrived and then returns the payload buffer positioned at its end, which
 * ClientRequest flips before parsing.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;

public abstract class DataReader {
	private static final int INITIAL_BUFFER_SIZE = 8192;
	private ByteBuffer inBuff = null;
	private ByteBuffer lenBuff;
	private int dataLen;
	protected ReadableByteChannel sock;
	public DataReader(ReadableByteChannel s) {
		sock = s;
		inBuff = null;
		lenBuff = ByteBuffer.allocate(4);
	}	

	private boolean tryRead(ByteBuffer buff) throws IOException{
		int rest = buff.remaining();
		int readBytes = sock.read(buff);
		if (readBytes < 0) {
			sock.close();
			throw new IOException("Cannot read from socket");
		} else if (readBytes < rest) {
			return false;
		}
		return true;
	}

	public ByteBuffer readData() throws IOException {
		if (inBuff==null) {
			if (!tryRead(lenBuff)) {
				return null;
			}
			lenBuff.flip();
			dataLen = lenBuff.asIntBuffer().get();
			if (dataLen < 0) {
				throw new IOException("Invalid message length: " + dataLen);
			}
			// Starting at no more than 8192 bytes avoids allocating a large declared length up
			// front; a length of 20000 grows 8192, 16384, then 20000.
			inBuff = ByteBuffer.allocate(Math.min(dataLen, INITIAL_BUFFER_SIZE));
		}
		while (true) {
			if (!tryRead(inBuff)) {
				return null;
			}
			if (inBuff.position() >= dataLen) {
				return inBuff;
			}
			// Grow the buffer as the message data actually arrives
			int newCapacity = (int) Math.min((long) dataLen, (long) inBuff.capacity() * 2);
			ByteBuffer grown = ByteBuffer.allocate(newCapacity);
			inBuff.flip();
			grown.put(inBuff);
			inBuff = grown;
		}
		
	}
	abstract SelectableChannel channel();
	abstract DataWriter createWriter();
}
