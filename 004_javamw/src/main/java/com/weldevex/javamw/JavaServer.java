/*
 * Reads settings from system properties, starts the listening connection and the worker pool, then
 * loops taking requests from nextRequest and submitting them to the pool. A ChannelException hands
 * the broken channel to dispatcher.release and retries. A null request or any other exception ends
 * the loop, and the pool is then resized to zero.
 */
package com.weldevex.javamw;

import java.io.IOException;

public class JavaServer {

	private static Connection connector;

	public static void main(String[] argv) throws IOException {
		int threadCount, listenPort, loggingEnabled, logLevel;
		String logFileName;

		// The defaults are 20 threads, port 10001, logging off and info level; e.g.
		// -Dzend.javamw.port=9000 overrides the port.
		threadCount = Integer.getInteger("zend.javamw.threads", 20).intValue();
		listenPort = Integer.getInteger("zend.javamw.port", 10001).intValue();
		loggingEnabled = Integer.getInteger("zend.javamw.log", 0).intValue();
		logLevel = Integer.getInteger("zend.javamw.log_level", 0).intValue();
		logFileName = System.getProperty("zend.javamw.logfile");

		Log.setEnabled(loggingEnabled);
		Log.setLogFileName(logFileName);
		Log.setLevel(logLevel);

		connector = new Connection(listenPort);
		ContextPool dispatcher = new ContextPool(threadCount);

		Invoker.setConverter(new ValueConverter());

		Log.log("Ready!", Log.LEVEL_INFO);

		ShutdownHook hook = new ShutdownHook(dispatcher);
		Runtime.getRuntime().addShutdownHook(hook);

		for (;;) {
			try {
				ServiceRequest req = null;
				do {
					try {
						req = connector.nextRequest();
						break;
					} catch (ChannelException ce) {
						dispatcher.release(ce.getPayload());
					}
				} while (true);
				if (req == null && !BridgeConfig.oneShot)
					break;
				dispatcher.submit(connector, req);
			} catch (Exception e) {
				e.printStackTrace();
				Log.log("Unhandled Exception: " + e.getMessage(), Log.LEVEL_INFO);
				break;
			}
		}

		dispatcher.resize(0);
		Log.log("Exiting...", Log.LEVEL_INFO);
	}

	public static int getConnectionCount() {
		return connector.getConnectionCount();
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
