/*
 * DataReader over a SocketChannel; createWriter wraps the same channel in a SocketDataWriter,
 * which WorkRequest uses to send its response.
 */
package com.weldevex.javamw;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class SocketDataReader extends DataReader
{
    public SocketDataReader(SocketChannel sc)
    {
        super(sc);
    }

    public DataWriter createWriter()
    {
        return new SocketDataWriter((SocketChannel) sock);
    }

    public SelectableChannel channel()
    {
        return (SocketChannel) sock;
    }
}
