/*
 * Checks that ChannelReader assembles a length-prefixed message that reaches it a few bytes per
 * read, and that end of stream after one message makes the next read throw.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.weldevex.javamw.testsupport.ChunkedChannel;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class ChannelReaderTest {

	private ChannelReader reader(byte[] body, int chunk) {
		return new ChannelReader(new ChunkedChannel(body, chunk)) {
			ChannelWriter createWriter() {
				return null;
			}
		};
	}

	@Test
	public void aMessageArrivingInPiecesIsFramedOnceWhole() throws Exception {
		// Framed, this 21-byte body is 25 bytes, which ChunkedChannel hands out at most 3 per
		// read.
		byte[] body = "a body of some length".getBytes();
		ChannelReader r = reader(body, 3);
		ByteBuffer message = null;
		int reads = 0;
		while (message == null) {
			message = r.readMessage();
			reads++;
		}
		assertEquals(8, reads);
		assertEquals(new String(body), new String(message.array()));
	}

	@Test
	public void aClosedPeerEndsTheReader() throws Exception {
		// The whole 6-byte frame fits one 8-byte read, and the channel then reports end of stream.
		ChannelReader r = reader(new byte[2], 8);
		assertEquals(2, r.readMessage().limit());
		try {
			r.readMessage();
			fail();
		} catch (IOException expected) {
		}
	}

}
