/*
 * Serves all client connections from one thread through a non-blocking selector, returning one
 * complete request per nextRequest call. Each round first moves replies that other threads queued
 * through queueResponse onto that selector. It then accepts connections and feeds readable bytes
 * into an RpcCall attached to the key. Last, it writes pending replies and puts each finished key
 * back on read interest.
 */
package com.weldevex.javamw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

public class Connector {
	private Selector readSelector = null;
	/**
	 * Only a holding area for queued replies: it is cleared with selectNow under its lock and
	 * never blocks in select, so registering on it cannot stall.
	 */
	private Selector writeSelector = null;
	private int count = 0;

	public Connector(int port) {
		try {
			readSelector = SelectorProvider.provider().openSelector();
			writeSelector = SelectorProvider.provider().openSelector();
			ServerSocketChannel ssc = ServerSocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress(port);

			ssc.configureBlocking(false);
			ssc.socket().bind(isa);
			ssc.register(readSelector, SelectionKey.OP_ACCEPT);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Connector Exception: " + e.getMessage());
			readSelector = null;
		}
	}

	/*
	 * Get the next request waiting for service.
	 */
	public RpcCall nextRequest() throws PayloadException {
		boolean flipped = Diagnostics.flipped;

		if (readSelector == null)
			return null;
		try {
			// select never returns a negative count, so this loop ends only through a return or an
			// exception.
			while (readSelector.select() >= 0) {
				// move responses queued by queueResponse() onto the main selector first: a round
				// that returns a request or a closed connection must not leave them waiting
				synchronized (writeSelector) {
					Set s = writeSelector.keys();
					if (!s.isEmpty()) {
						Iterator j = s.iterator();
						while (j.hasNext()) {
							SelectionKey key = (SelectionKey)j.next();
							SelectableChannel channel = key.channel();
							if (channel.isOpen()) // closed meanwhile by a failed read or write
								channel.register(readSelector, SelectionKey.OP_WRITE, key.attachment());
							key.cancel();
							if (flipped)
								break;
						}
						// Deregisters the cancelled keys so the same channels can be registered on
						// writeSelector again for later replies.
						writeSelector.selectNow();
					}
				}
				Iterator i = readSelector.selectedKeys().iterator();
				while (i.hasNext()) {
					SelectionKey key = (SelectionKey)i.next();
					i.remove();
					if (key.isAcceptable()) {
						Diagnostics.log("Got connect!");
						SocketChannel channel = ((ServerSocketChannel)key.channel()).accept();
						channel.configureBlocking(false);
						channel.socket().setTcpNoDelay(true);
						channel.register(readSelector, SelectionKey.OP_READ);
						if (!flipped)
							break;
					}
					// a key moved to writing in this round holds its reply, not a request
					if (key.isReadable() && !(key.attachment() instanceof ResultEncoder)) {
						SocketChannel channel = (SocketChannel)key.channel();
						RpcCall message = (RpcCall)key.attachment();
						if (message == null) {
							message = new RpcCall(new SocketReader(channel), channel);
							key.attach(message);
						}
						try {
							if (message.read()) {
								// Detaching makes the next message on this connection start with a
								// fresh RpcCall and reader.
								key.attach(null);
								return message;
							}
						} catch (PayloadException pe) {
							// drop the broken connection; the caller drops its session
							key.cancel();
							channel.close();
							throw pe;
						}
						continue;
					} else if (key.isWritable()) {
						SocketChannel channel = (SocketChannel)key.channel();
						ResultEncoder output = (ResultEncoder)key.attachment();
						try {
							// On a partial write the key keeps write interest and the encoder, and
							// the rest goes out on a later writable round.
							if (!output.send())
								continue;
						} catch (IOException ioe) {
							key.cancel();
							channel.close();
							throw new PayloadException(channel);
						}
						channel.register(readSelector, SelectionKey.OP_READ, null);
						if (!flipped)
							break;
					}
					if (flipped)
						break;
				}
				if (flipped)
					return null;
			}
			return null;
		} catch (PayloadException pe) {
			// Rethrown here so the generic handler below cannot swallow it; the caller needs the
			// channel it carries.
			throw pe;
		} catch (java.io.IOException ioe) {
			Diagnostics.log("IO Exception - closing");
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			Diagnostics.log("Exception in Connector: " + e.getMessage());
			return null;
		}
	}

	public void queueResponse(ResultEncoder response) {
		try {
			synchronized (writeSelector) {
				response.getSink().getSelectable().register(writeSelector, SelectionKey.OP_WRITE, response);
			}
			// Wakes the blocking select so the reply is moved over without waiting for other
			// traffic.
			readSelector.wakeup();
		} catch (IOException e) {
		}
	}

	public int getConnectionCount() {
		// The server socket's accept key is also registered here, hence the minus one.
		return readSelector.keys().size() - 1;
	}
}
