/*
 * ChannelHandler for accepted sockets whose transport wraps the same SocketChannel in a
 * SocketTransport.
 */
package com.weldevex.javamw;

import java.nio.channels.SocketChannel;

public class SocketHandler extends ChannelHandler
{
    public SocketHandler(final SocketChannel c)
    {
        super(c);
    }
    
    @Override
    public Transport createTransport() {
        return new SocketTransport((SocketChannel) channel);
    }
    
}
