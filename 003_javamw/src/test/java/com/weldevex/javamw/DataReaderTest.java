/*
 * Feeds DataReader a 20000-byte message through a ChunkedChannel made with 3000, and checks that
 * repeated readData calls end with one buffer whose position equals the message length and whose
 * bytes equal the message.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.weldevex.javamw.testsupport.ChunkedChannel;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.util.Arrays;
import org.junit.Test;

public class DataReaderTest
{
    @Test
    public void aMessageOverTheFirstCapacityGrowsTheBufferAsItArrives() throws Exception
    {
        byte[] body = new byte[20000];
        // Each byte is its index cut to 8 bits, so a chunk copied to the wrong offset breaks the
        // array comparison.
        for (int i = 0; i < body.length; i++)
        {
            body[i] = (byte) i;
        }
        DataReader reader = new DataReader(new ChunkedChannel(body, 3000))
        {
            SelectableChannel channel()
            {
                return null;
            }

            DataWriter createWriter()
            {
                return null;
            }
        };
        ByteBuffer message = null;
        while (message == null)
        {
            message = reader.readData();
        }
        assertEquals(body.length, message.position());
        assertArrayEquals(body, Arrays.copyOf(message.array(), message.position()));
    }
}
