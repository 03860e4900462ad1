package com.weldevex.javamw;

import java.io.IOException;

/**
 * Handles the connection threads, sockets, and call allocation
 * The JavaServer starts up the number of worker threads as configured, and
 * then runs the connector loop, which listens for incoming connections.
 * Each completed request is taken up by a call instance, which is then handed
 * to the worker pool for processing.
 */
public class JavaServer
{
	private static Connector connector;
	
	/**
	 * Main body (and connector loop)
	 * Reads configuration details, then starts listening for incoming connections
	 */
        public static void main(String args[]) throws IOException
        {
        	int             threads;
        	int             port;
        	int             log;
        	int             log_level;
        	String          logfile;
        	String          ip;
        	
        	// read startup arguments
        	threads  = Integer.getInteger("zend.javamw.threads", 20).intValue();
        	port     = Integer.getInteger("zend.javamw.port", 10001).intValue();
        	log      = Integer.getInteger("zend.javamw.log", 0).intValue();
        	log_level = Integer.getInteger("zend.javamw.log_level", 0).intValue();
        	logfile  = System.getProperty("zend.javamw.logfile");
        	ip       = System.getProperty("zend.javamw.ip");
			if(ip == null){
			    ip = "127.0.0.1";
			}
        	
        	// set up the server
        	Logger.setEnabled(log);
        	Logger.setLogFile(logfile);
        	Logger.setLogLevel(log_level);
        	
        	// If binding fails, the first nextCall returns null and the loop below ends at once.
        	connector = new Connector(port, ip);
        	WorkerPool tp = new WorkerPool(threads);
        	Dispatcher.setConverter(new TypeConverter());
        	
        	Logger.log("Ready!", Logger.LEVEL_ERROR);
        	
        	// shut the workers down when the VM exits
        	Runtime.getRuntime().addShutdownHook(new ShutdownHook(tp));
        	
        	// wait for calls and hand them to the workers until the connector gives up
        	Call call;      	
        	
			try {
				while (true) {
					try {
						call = connector.nextCall();
					} catch (RetryException e) {
						// The exception carries the failed connection's channel. The pool drops
						// its state, and other connections keep being served.
						tp.discard(e.getAttachment());
						continue;
					}
					
					// Null means the connector has stopped serving.
					if(null == call){
						if (!JarClassPath.singleIteration)
							break;
					}
					tp.dispatch(connector, call);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("Unhandled Exception: " + e.getMessage(), Logger.LEVEL_ERROR);
			}
        	tp.shutdown(0);

			Logger.log("Exiting...", Logger.LEVEL_ERROR);
        }
        
        public static int getConnectionCount()
        {
        	return connector.getConnectionCount();
        }
}
