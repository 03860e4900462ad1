package com.weldevex.javamw;

import java.io.IOException;

/** 
* This is the JavaServer engine proper.  It accepts
* client requests and hands them to multiple
* worker threads.
*/

public class JavaServer
{
	public static final int DEFAULT_SERVER_PORT = 10001;
	public static final int DEFAULT_THREADS = 20;

    private static Connector conn;

    /**
     * Entry point.  Sets up the Connector and creates
     * a RequestManager.
     */
    public static void main(String[] args) throws IOException
    {
        // Various server configuration
        int threads = Integer.getInteger("zend.javamw.threads", DEFAULT_THREADS).intValue();
        // Integer.getInteger falls back to the default when the property is missing or not a
        // decimal integer.
        int port = Integer.getInteger("zend.javamw.port", DEFAULT_SERVER_PORT).intValue();
        int log = Integer.getInteger("zend.javamw.log", 0).intValue();
        int loglevel = Integer.getInteger("zend.javamw.log_level", 0).intValue();
        String fileName = System.getProperty("zend.javamw.logfile");
        final RequestManager manager;
        
        Debug.enableLog(log);
        Debug.setLogfile(fileName);
        Debug.setDebugLevel(loglevel);

        // Startup the listener
        conn = new Connector(port);

        manager = new RequestManager(threads);		
        // The converter is set before the request loop so Invoker never runs without one.
        Invoker.setConverter(new DefaultConverter());
        
        Debug.write("Ready!", Debug.Errors);

        //
        // Add a hook so that when ^C is pressed, we can shutdown gracefully
        //
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                // Setting zero threads stops the workers when the JVM exits, e.g. on Ctrl+C.
                manager.setNumberOfThreads(0);
            }
        });

        try
		{while (true)
		 {ClientRequest req;

			 try
			 {
				 req = conn.getRequest();
			 }
			 catch (SocketClosedException sc)
			 {
				 // Remove the context if a connection is lost
				 manager.cleanContext(sc.sessionID());
				 continue;
			 }

			// A null request means the Connector failed to start or getRequest hit an error, and
			// the server then stops.
			if (req == null)
			{	break;
			}
				
			manager.process(conn, req);
        }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.write("Unhandled Exception: " + e.getMessage(), Debug.Errors);
		}

		manager.setNumberOfThreads(0);
		Debug.write("Exiting...", Debug.Errors);
    }

    public static int getConnections() {
		return conn.countConnections();
	}
}
