/*
 * Runs a nonblocking server loop on one selector: it accepts connections, reads requests from each
 * channel and writes back queued responses. Worker threads hand responses to scheduleWrite, which
 * registers them on a second, pending selector under that selector's lock and wakes the main one.
 * nextRequest then moves those registrations onto the main selector for OP_WRITE before handling
 * ready keys. Each channel alternates between reading a request and writing its reply, then
 * returns to reading.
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

public class Connection {

	private Selector mainSelector = null;
	private Selector pendingSelector = null;

	public Connection(int port) {
		try {
			this.mainSelector = SelectorProvider.provider().openSelector();
			this.pendingSelector = SelectorProvider.provider().openSelector();
			ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress(port);
			serverSocketChannel.configureBlocking(false);
			serverSocketChannel.socket().bind(isa);
			// If any setup step fails, mainSelector is set to null and nextRequest returns null at
			// once.
			serverSocketChannel.register(mainSelector, SelectionKey.OP_ACCEPT);
		} catch (Exception e) {
			e.printStackTrace();
			Log.log("Connector Exception: " + e.getMessage(), Log.LEVEL_INFO);
			this.mainSelector = null;
		}
	}

	/**
	 * Blocks until a complete request arrives and returns it. Returns null on a general IO
	 * failure. When one connection's read fails, its key is cancelled, its channel closed, and a
	 * ChannelException carrying the channel is thrown; the same happens when a write fails.
	 */
	public ServiceRequest nextRequest() throws ChannelException {
		boolean oneShot = BridgeConfig.oneShot;
		if (this.mainSelector == null) return null;
		/* cancel invalid keys */
		Set<SelectionKey> all = mainSelector.keys();
		for (SelectionKey k : all) {
			if (!k.isValid()) k.cancel();
			if (oneShot) break;
		}
		/* wait for something to handle */ 
		try {
			while (mainSelector.select() >= 0) {
				/* handle ready events*/
				Iterator<SelectionKey> readyItr = mainSelector.selectedKeys().iterator();
				/* associate sending events if we need to anything to send */
				synchronized (this.pendingSelector) {
					Set<SelectionKey> pending = pendingSelector.keys();
					if (!pending.isEmpty()) {
						for (SelectionKey k : pending) {
							if (k.channel().isOpen()) /* closed meanwhile by a failed read or write */
								k.channel().register(mainSelector, SelectionKey.OP_WRITE, k.attachment());
							k.cancel();
							if (oneShot) break;
						}
						// Cancelled keys stay registered until the next selection, so selectNow
						// clears them; otherwise a later scheduleWrite could not register the same
						// channel with pendingSelector again.
						pendingSelector.selectNow();
					} 
				}
				/* process */
				while (readyItr.hasNext()) {
					SelectionKey key = readyItr.next();
					readyItr.remove();
					if (key.isAcceptable()) {
						Log.log("Got connect!", Log.LEVEL_DEBUG);
						ServerSocketChannel server = (ServerSocketChannel) key.channel();
						SocketChannel chan = server.accept();
						chan.configureBlocking(false);
						chan.socket().setTcpNoDelay(true);
						chan.register(mainSelector, SelectionKey.OP_READ);
						if (!oneShot) break;
					}
					/* a key moved to writing in this round holds its reply, not a request */
					if (key.isReadable() && !(key.attachment() instanceof ServiceResponse)) {
						SocketChannel channel = (SocketChannel) key.channel();
						// The request being read stays attached to the key across passes, so a
						// partly received message resumes on the next readable event. Once it is
						// complete, the attachment is cleared, and the next message starts a fresh
						// ServiceRequest with a new reader.
						ServiceRequest req = (ServiceRequest) key.attachment();
						if (req == null) {
							req = new ServiceRequest(new SocketChannelReader(channel), channel);
							key.attach(req);
						}
						try {
							if (req.read()) {
								key.attach(null);
								return req;
							}
						} catch (ChannelException ce) {
							key.cancel();
							key.channel().close();
							throw ce;
						}
						continue;
					}
					if (key.isWritable()) {
						SocketChannel channel = (SocketChannel) key.channel();
						ServiceResponse resp = (ServiceResponse) key.attachment();
						boolean fullyWritten;
						try {
							fullyWritten = resp.flushBuffer();
						} catch (IOException ie) {
							key.cancel();
							channel.close();
							throw new ChannelException(channel);
						}
						// After a partial write the OP_WRITE registration and its attached
						// response stay in place, so the rest is sent on the next writable event.
						if (!fullyWritten) continue;
						// Registering again with the same selector replaces the interest set and
						// drops the response attachment, returning the channel to reading
						// requests.
						channel.register(mainSelector, SelectionKey.OP_READ, null);
						if (!oneShot) break;
					}
					if (oneShot) break;
				}
				if (oneShot) break;
			}
		} catch (ChannelException ce) {
			throw ce;
		} catch (IOException ie) {
			Log.log("IO Exception - closing", Log.LEVEL_INFO);
		} catch (Exception e) {
			e.printStackTrace();
			Log.log("Exception in Connector: " + e.getMessage(), Log.LEVEL_INFO);
		}
		return null;
	}

	public void scheduleWrite(ServiceResponse resp) {
		try {
			synchronized (pendingSelector) {
				SelectableChannel ch = resp.getChannel().getSelectableChannel();
				ch.register(pendingSelector, SelectionKey.OP_WRITE, resp);
			}
			mainSelector.wakeup();
		} catch (IOException ex) {
			/* oops, channel is broken */
		}
	}

	public int getConnectionCount() {
		// One is subtracted for the server socket's accept key; cancelled keys are still counted
		// until the next selection removes them.
		return mainSelector.keys().size() - 1;
	}
}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
