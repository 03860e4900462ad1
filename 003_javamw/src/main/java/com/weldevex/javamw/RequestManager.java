/*
 * Runs client requests on a pool of worker threads fed by one shared BlockingQueue. process looks
 * up or creates the SessionContext for a request's session id, wraps both in a WorkRequest and
 * queues it, and whichever worker dequeues it executes it. setNumberOfThreads grows the pool by
 * starting workers and shrinks it by queueing exit commands, one per worker to stop. cleanContext
 * drops a session's context, so the next request with that id starts with a new one.
 */
package com.weldevex.javamw;

import java.util.Hashtable;

public class RequestManager
{
    private BlockingQueue queue = new BlockingQueue();

    private Hashtable contextHash;
    private int numberOfThreads;

    public RequestManager(int numberOfThreads)
    {
        contextHash = new Hashtable();

        setNumberOfThreads(numberOfThreads);
    }

    public void setNumberOfThreads(int newNumberOfThreads)
    {
        while (this.numberOfThreads < newNumberOfThreads)
        {
            addThread();
            numberOfThreads++;
        }

        // The count drops as soon as an exit command is queued, before any worker has actually
        // stopped; the worker that takes the command stops only after running it.
        while (this.numberOfThreads > newNumberOfThreads)
        {
            removeThread();
            numberOfThreads--;
        }
    }

    public void process(Connector conn, ClientRequest req)
    {
        SessionContext ctx = (SessionContext) contextHash.get(req.sessionID());
        if (ctx == null)
        {
            ctx = new SessionContext();
            contextHash.put(req.sessionID(), ctx);
        }

        add(new WorkRequest(req, ctx, conn));
    }

    private void add(Command cmd)
    {
        queue.queueIn(cmd);
    }

    private void addThread()
    {
        (new WorkerThread(this)).start();
    }

    private void removeThread()
    {
        Command exit_req = new Command()
        {
            public void execute()
            {
                // The cast holds because commands are only dequeued and executed inside
                // WorkerThread.run.
                WorkerThread t = (WorkerThread) Thread.currentThread();

                t.exit();
            }
        };
        add(exit_req);
    }

    public void cleanContext(Object contextID)
    {
        contextHash.remove(contextID);

        Debug.write("Contexts alive: " + contextHash.size(), Debug.Trace);
    }

    private static class WorkerThread extends Thread
    {
        private boolean stop;
        private Command cmd;
        private final RequestManager manager;

        private WorkerThread(RequestManager manager)
        {
            this.manager = manager;
            stop = false;
        }

        public void run()
        {
            for (;;)
            {
                if (stop)
                    break;
                try
                {
                    Debug.write("waiting for next command !!!", Debug.Trace);
                    cmd = (Command) manager.queue.queueOut();
                    if (cmd == null) {
                        Debug.write("Empty command!", Debug.Trace);
                        continue;
                    }
                    Debug.write("start executing command", Debug.Trace);
                    cmd.execute();
                    // Wakes any thread waiting on this command object once it has finished
                    // running.
                    synchronized(cmd) {
                        cmd.notify();
                    } 
                    Debug.write("finish executing command", Debug.Trace);
                }
                catch(Exception e)
                {
                    Debug.write("command: " + cmd, Debug.Errors);
                    e.printStackTrace();
                }
                cmd = null;
            }
        }

        public void exit()
        {
            stop = true;
        }
    }
}
