/*
 * Transport over a SocketChannel, exposing it so Connector.queueResponse can register it for write
 * readiness.
 */
package com.weldevex.javamw;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;

public class SocketTransport extends Transport {

    public SocketTransport(final SocketChannel channel)
    {
        super(channel);
    }
    
    @Override
    public SelectableChannel getSelectableChannel() {
        return (SocketChannel) channel;
    }
}
