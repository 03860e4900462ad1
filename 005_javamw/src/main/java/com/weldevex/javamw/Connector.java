package com.weldevex.javamw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

/**
* This class accepts client connections, reads complete
* requests and writes responses back to the clients.
*/

public class Connector
{
	private Selector mainSelector = null;               // Main selector to handle connections and reads
	private Selector writeSelector = null;              // Selector to handle writes to clients

    /**
     * Constructor.  Sets up the listening port.
     *
     * If the selectors cannot be opened or the port cannot be bound,
     * the error is logged and no requests will be returned.
     *
     * @param port Port number to listen on
     */
    public Connector(int port)
    {
		try
		{
			mainSelector = SelectorProvider.provider().openSelector();
			writeSelector = SelectorProvider.provider().openSelector();

            ServerSocketChannel ssc = ServerSocketChannel.open();
            InetSocketAddress isa = new InetSocketAddress(port);
            ssc.configureBlocking(false);

            ssc.socket().bind(isa);
            ssc.register(mainSelector, SelectionKey.OP_ACCEPT);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.write("Connector Exception: " + e.getMessage(), Debug.Errors);
			// A null mainSelector makes every getRequest call return null, which ends the server's
			// main loop.
			mainSelector = null;
		}
	}

	/**
	* Returns the next ClientRequest object that is complete
	*/
	public ClientRequest getRequest() throws SocketClosedException
	{
		if (mainSelector == null)
		{
			return null;
		}

		//
		// First, clean up any old keys from the selector
		//
		Set allKeys = mainSelector.keys();
		Iterator cleaner = allKeys.iterator();

		while (cleaner.hasNext())
		{
			SelectionKey sk = (SelectionKey)cleaner.next();
			if (!sk.isValid())
			{
				sk.cancel();
			}
		}

		//
		// Now wait to read/write data via the selector
		//
		try
		{
			// select() never returns a negative count, so this loop is left only by returning a
			// request or by an exception.
			while (mainSelector.select() >= 0)
			{
				Set readyKeys = mainSelector.selectedKeys();
				Iterator i = readyKeys.iterator();

				// sendResponse parks responses on writeSelector. Only this thread moves them onto
				// mainSelector, and it holds the same lock while doing so.
				synchronized (writeSelector)
				{
					Set wk = writeSelector.keys();
					if (!wk.isEmpty())
					{
						Iterator wi = wk.iterator();

						while (wi.hasNext())
						{
							SelectionKey sk = (SelectionKey)wi.next();

							if (sk.channel().isOpen()) // closed meanwhile by a failed read or write
								sk.channel().register(mainSelector, SelectionKey.OP_WRITE, sk.attachment());
							// The channel already has a key in mainSelector, so the register above
							// only switches it to OP_WRITE with the response attached. A cancelled
							// key leaves writeSelector only at its next selection, so the
							// selectNow below is what lets the same channel be parked there again.
							sk.cancel();
						}

						// Cause any register activity to take place.
						writeSelector.selectNow();
					}
				}

				while (i.hasNext())
				{
					SelectionKey sk = (SelectionKey)i.next();
					// The selector never clears its selected set itself, so a key left in it would
					// be handled again.
					i.remove();
	                if (sk.isAcceptable())
                    {
                        Debug.write("Got connect!", Debug.Trace);
                        ServerSocketChannel acceptReady = (ServerSocketChannel)sk.channel();
                        SocketChannel accept_sc = acceptReady.accept();
						// Only non-blocking channels can be registered with a selector.
						accept_sc.configureBlocking(false);
                        accept_sc.socket().setTcpNoDelay(true);
						accept_sc.register(mainSelector, SelectionKey.OP_READ);
                        break;
                    }
                    // a key moved to writing in this round holds its reply, not a request
                    else if (sk.isReadable() && !(sk.attachment() instanceof ClientResponse))
					{
                        SocketChannel readyChannel = (SocketChannel)sk.channel();
						ClientRequest req = (ClientRequest)sk.attachment();

						if (req == null)
						{
							// This must be a new connection...
							req = new ClientRequest(new SocketDataReader(readyChannel), readyChannel);
							sk.attach(req);
						}

						try
						{
							// Until readData reports a complete request, the partial request stays
							// attached across selects.
							if (req.readData())
							{
								// With no attachment, the next readable event starts a fresh
								// ClientRequest.
								sk.attach(null);
								return req;
							}
						}
						catch (SocketClosedException sc)
						{
							// The rethrown exception lets the caller drop the session tied to this
							// channel.
							sk.cancel();
							sk.channel().close();

							throw sc;
						}
					}
					else if (sk.isWritable())
					{
						SocketChannel readyChannel = (SocketChannel)sk.channel();
						ClientResponse resp = (ClientResponse)sk.attachment();

						boolean written;
						try
						{
							written = resp.writeData();
						}
						catch (IOException e)
						{
							sk.cancel();
							readyChannel.close();
							throw new SocketClosedException(readyChannel);
						}

						if (written)
						{
							// All data written out
							readyChannel.register(mainSelector, SelectionKey.OP_READ, null);
							break;
						}
					}
				}
			}
		}
		catch (SocketClosedException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			Debug.write("IO Exception - closing", Debug.Errors);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.write("Exception in Connector: " + e.getMessage(), Debug.Errors);
		}

		return null;
	}

		/**
		* Sends a message to a client
		*/

		public void sendResponse(ClientResponse resp)
		{	try {
				synchronized (writeSelector)
				{
					resp.writer().channel().register(writeSelector, SelectionKey.OP_WRITE, resp);
				}
				// Wakes a blocked select() so the parked key is moved on the next pass.
				mainSelector.wakeup();
			}
			catch (IOException e)
			{
			}
		}

		public int countConnections()	// Ignore the server socket
		{	return mainSelector.keys().size() - 1;	}
}
