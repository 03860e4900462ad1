/*
 * DataWriter over a SocketChannel, exposing that channel as a SelectableChannel through channel().
 */
package com.weldevex.javamw;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class SocketDataWriter extends DataWriter
{
    public SocketDataWriter(SocketChannel sc)
    {
        super(sc);
    }

    public SelectableChannel channel()
    {
        return (SocketChannel) sock;
    }
}
