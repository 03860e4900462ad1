package com.weldevex.javamw;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The com.weldevex.javamw.JavaServer is responsible for communicating with a client.
 * Its main method listens on the configured address and port (127.0.0.1:10001
 * by default), reads requests from the connections and hands them to a
 * RequestManager for evaluation.
 */
public class JavaServer
{
    public final static int DEFAULT_SERVER_PORT = 10001;

    public final static int DEFAULT_THREADS = 20;

    private static Connector conn;

    /**
     * The main function is called when starting the java mediator server.
     * Settings are read from the zend.javamw.* system properties.
     * 
     * @param args -
     *            the command line arguments (unused).
     */
    public static void main(String[] args) throws IOException
    {
        // Integer.getInteger falls back to the default when the property is missing or is not an
        // integer.
        int threads = Integer.getInteger("zend.javamw.threads", DEFAULT_THREADS).intValue();
        int port = Integer.getInteger("zend.javamw.port", DEFAULT_SERVER_PORT).intValue();
        int log = Integer.getInteger("zend.javamw.log", 0).intValue();
        int loglevel = Integer.getInteger("zend.javamw.log_level", 0).intValue();
        String fileName = System.getProperty("zend.javamw.logfile");
        String ipAddress = System.getProperty("zend.javamw.ip");

        // Without zend.javamw.ip the server binds only the loopback address.
        if (ipAddress == null)
            ipAddress = "127.0.0.1";
        // Logging is configured before the first Debug.write.
        Debug.enableLog(log);
        Debug.setLogfile(fileName);
        Debug.setDebugLevel(loglevel);

        // listen on socket
        conn = new Connector(port, ipAddress);

        RequestManager manager = new RequestManager(threads);

        // try to create a default type conversion/Coercion engine
        Invoker.setConverter(new DefaultConverter());

        Debug.write("Ready!", Debug.Errors);

        // On shutdown the workers are stopped by queuing one exit command per thread.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                manager.setNumberOfThreads(0);
                Debug.write("Exiting...", Debug.Errors);
            }
        });

      
        String env = System.getenv("CLASSPATH");
      
        Debug.write("CLASSPATH sanity:" + env, Debug.Errors);
      
        StringTokenizer tk = new StringTokenizer(env == null ? "" : env, ":");
        while (tk.hasMoreElements())
        {
          String token = tk.nextToken();
          
          File fp = new File(token);
          boolean exists = fp.exists();
          long size = exists ? fp.length() : 0;
          
          Debug.write(token + "..." + (exists ? "EXIST" : "DOES NOT EXIST, ") + size + " BYTES" + ", Last modified: " + fp.lastModified(), Debug.Errors);
        }
        

        // main loop
        try
        {
            ClientRequest req;

            // The loop ends when getRequest returns null. A closed connection only drops that
            // session's context, and the loop goes on.
            for (;;)
            {
                try
                {
                    req = conn.getRequest();
                    if (req == null)
                        break;
                }
                catch (SocketClosedException sc)
                {
                    /* the client connection is gone; drop its session context. */
                    manager.cleanContext(sc.sessionID());
                    continue;
                }
                /* feed the manager a new request. */
                manager.process(conn, req);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Debug.write("Unhandled Exception: " + e.getMessage(), Debug.Errors);
        }
        // close all threads
        manager.setNumberOfThreads(0);

        Debug.write("Exiting...", Debug.Errors);
    }

    /**
     * Returns the number of connections currently held by the connector.
     */
    public static int getConnections()
    {
        // conn is assigned only in main; calling this earlier throws NullPointerException.
        return conn.countConnections();
    }
}
