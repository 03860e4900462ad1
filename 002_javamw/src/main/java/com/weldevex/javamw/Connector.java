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

/**
 * Responsible for accepting connections.
 * This also means reading the incoming request, which may block.
 * We use the NIO Selector interface to manage all socket connections.
 *
 */
public class Connector
{
	/**
	 * Only the connector thread selects on this one.
	 */
	private Selector acceptSelector = null;
  /**
   * Staging selector. Worker threads register pending writes here under its lock, and nextCall
   * moves them to acceptSelector, so no registration touches a selector that may be blocked in
   * select().
   */
  private Selector registerSelector = null;

	public Connector(final int port, final String host) 
	{
		// Listen on the specified port
		try
		{
			// create a selector;
			acceptSelector = SelectorProvider.provider().openSelector();
			registerSelector = SelectorProvider.provider().openSelector();

			// Create a nonblocking server socket and check for connections
			ServerSocketChannel ssc = ServerSocketChannel.open();
			InetSocketAddress isa = new InetSocketAddress( host, port);

			ssc.configureBlocking(false);
			ssc.socket().bind(isa);
			ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.log("Connector Exception: " + e.getMessage(), Logger.LEVEL_ERROR);
			// With no selector, nextCall returns null, which ends the server loop.
			acceptSelector = null;
		}
	}

	// work our way around the sockets waiting for a complete request to come in
	// this function will block as needed, and will return once we have a request
	// ready to process
	public Call nextCall() throws RetryException
	{
		boolean debug = JarClassPath.singleIteration;
		Set selectedKeys;
		Set<SelectionKey> pendingKeys;
		Iterator it;
		SelectionKey sk;
		
		if (acceptSelector == null)
			return null; // we have no listening socket, nothing to serve

		// first check our keys are ok (tidy any up that might have fallen off...)
		for (SelectionKey key : acceptSelector.keys()) {
			if (!key.isValid())
				key.cancel();

			if (debug) {
			    break;
            }
		}

		try
		{
			// wait for a selector event, and service any incoming io
			while (acceptSelector.select() >= 0)
			{
				selectedKeys = acceptSelector.selectedKeys();
				it = selectedKeys.iterator();
				
				synchronized(registerSelector) {
				    pendingKeys = registerSelector.keys();

	                if (!pendingKeys.isEmpty()) {

	                    // Registering on acceptSelector replaces the key's interest with OP_WRITE
	                    // and its attachment with the writer. The staging key is cancelled, and
	                    // selectNow() removes it so it is not moved twice.
	                    for (SelectionKey pending : pendingKeys) {
	                        if (pending.channel().isOpen()) // closed meanwhile by a failed read or write
	                            pending.channel().register(acceptSelector,SelectionKey.OP_WRITE, pending.attachment());

	                        pending.cancel();

	                        if (debug) {
	                            break;
	                        }
	                    }
	                    
	                    registerSelector.selectNow();
	                }
                }

                while (it.hasNext()) {
				 
				    sk = (SelectionKey)it.next();
					// The selector never clears its selected set itself.
					it.remove();

					if (sk.isAcceptable()) {
						Logger.log("Got connect!", Logger.LEVEL_DEBUG);
						ServerSocketChannel nextServer = (ServerSocketChannel)sk.channel();

						// Accept the connection and make it non-blocking
						SocketChannel client = nextServer.accept();
						// Selectors only accept non-blocking channels.
						client.configureBlocking(false);
						client.socket().setTcpNoDelay(true);

						// Register the new SocketChannel with our Selector, indicating
						// we'd like to be notified when there's data waiting to be read
						client.register(acceptSelector, SelectionKey.OP_READ);
						if (!debug) {
                            break;
                        }
					}

					// a key moved to writing in this round holds its reply, not a call
					if (sk.isReadable() && !(sk.attachment() instanceof ResponseWriter)) {
					    final SocketChannel sc = (SocketChannel) sk.channel();
						final Call nextCall = (Call) sk.attachment();
						
						Call readCall = nextCall;

						// The first readable event creates the Call. It stays attached so a
						// partial request resumes on the next event.
						if (null == readCall) {
							readCall = new Call(new SocketHandler(sc), sc);
							sk.attach(readCall);
						}

						try {
						    if (readCall.readFromChannel()) {
						        // Detached so the next request on this channel gets a fresh Call.
						        sk.attach(null);
						        return readCall;
						    }
						} catch (RetryException e) {
							// drop the broken channel and let the caller clean up
							sk.cancel();
							sk.channel().close();
							throw e;
						}
					}

					if (sk.isWritable()) {
						final SocketChannel sc = (SocketChannel) sk.channel();
						ResponseWriter rw = (ResponseWriter) sk.attachment();
						boolean flushed;
						try {
							flushed = rw.flush();
						} catch (IOException e) {
							// drop the broken channel and let the caller clean up
							sk.cancel();
							sc.close();
							throw new RetryException(sc);
						}
						if (flushed) {
							// Fully sent: back to reading with no attachment. If not fully sent,
							// the key stays on OP_WRITE and flush is tried again.
							sc.register(acceptSelector, SelectionKey.OP_READ, null );
							if (!debug) {
                                break;
                            }
						}
					}

					if (debug) {
                        break; // emergency break
                    }
				}

				if (debug) {
                    break;
                }
			}

		} catch (RetryException e) {
			throw e;
		} catch (IOException e) {
			Logger.log("IO Exception - closing", Logger.LEVEL_ERROR);
			// Null ends the main server loop.
			return null;
		} catch(Exception e) {
		    e.printStackTrace();
			Logger.log("Exception in Connector: " + e.getMessage(), Logger.LEVEL_ERROR);
			return null;
		}
		return null;
	}
	
	public void queueResponse(final ResponseWriter rw )
	{
		try
		{
  		// Same lock as the staging loop in nextCall, so a key is never added while keys are being
  		// moved.
  		synchronized(registerSelector){
    			SelectableChannel selectable = rw.getChannel().getSelectableChannel();
    			selectable.register(registerSelector,SelectionKey.OP_WRITE, rw);
  		  }
			acceptSelector.wakeup();
		}
		catch(IOException e){
    }
	}
	
	public int getConnectionCount()
	{
      // One key belongs to the listening socket: 4 keys means 3 clients.
      return acceptSelector.keys().size()-1;
	}
}
