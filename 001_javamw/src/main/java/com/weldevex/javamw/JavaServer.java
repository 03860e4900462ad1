/*
 * Reads the worker count and port from system properties, with defaults of 20 and 10001. It then
 * takes requests from the Connector and submits each one to a CommandPool. This continues until
 * nextRequest yields null or an unexpected exception arrives, and then the pool is resized to
 * zero.
 */
package com.weldevex.javamw;

import java.io.IOException;

public class JavaServer {
	private static Connector connector;
	
	public static void main(String args[]) throws IOException {
		int size = Integer.getInteger("zend.javamw.threads", 20).intValue();
		int port = Integer.getInteger("zend.javamw.port", 10001).intValue();
		connector = new Connector(port);
		CommandPool pool = new CommandPool(size);
		Invoker.setConverter(new DefaultConverter());
		System.out.println("Ready!");
		
		while (true) {
			RpcCall work;
			try {
				while (true) {
					try {
						work = connector.nextRequest();
						break;
					} catch (PayloadException pe) {
						// The broken connection's channel goes to the pool before the next request
						// is asked for.
						pool.releaseContext(pe.getPayload());
					}
				}
				if (work == null && !Diagnostics.flipped) {
					break;
				}
				pool.submit(connector, work);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("Unhandled Exception: " + ex.getMessage());
				break;
			}
		}
		pool.resize(0);
		System.out.println("Exiting...");
	}

	public static int countConnections() {
		return connector.getConnectionCount();
	}
}
