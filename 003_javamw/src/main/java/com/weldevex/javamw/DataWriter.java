/*
 * Writes a buffer to a channel once per call, returning true only when every remaining byte went
 * out; after a false return the buffer's position records the progress for the next call.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

public abstract class DataWriter {
	protected WritableByteChannel sock;

	public DataWriter(WritableByteChannel s) {
		sock = s;
	}

	public boolean writeData(ByteBuffer buff) throws IOException {
		int rest = buff.remaining();
		int res = sock.write(buff);
		if (res < 0) {
			sock.close();
			return false;
		} else if (res < rest) {
			return false;
		}
		return true;
	}
	
	abstract SelectableChannel channel();
}
