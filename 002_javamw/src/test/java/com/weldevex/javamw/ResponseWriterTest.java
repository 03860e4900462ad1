/*
 * Writes a 1000-character string through ResponseWriter into an in-memory channel and reads back
 * the framing of the reply.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SelectableChannel;
import org.junit.Test;

public class ResponseWriterTest
{
	@Test
	public void aReplyLongerThanTheFirstCapacityKeepsItsLengthPrefix() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Transport transport = new Transport(Channels.newChannel(out))
		{
			public SelectableChannel getSelectableChannel()
			{
				return null;
			}
		};
		String text = "x".repeat(1000);
		ResponseWriter writer = new ResponseWriter(transport, new ObjectRegistry());
		writer.write(text);
		assertTrue(writer.flush());
		ByteBuffer reply = ByteBuffer.wrap(out.toByteArray());
		// The prefix counts every byte after itself; then come a byte the test expects to be 4,
		// the int 1000, and the 1000 bytes of text.
		assertEquals(reply.capacity() - 4, reply.getInt());
		assertEquals(4, reply.get());
		assertEquals(1000, reply.getInt());
		assertEquals(1000, reply.remaining());
	}
}
