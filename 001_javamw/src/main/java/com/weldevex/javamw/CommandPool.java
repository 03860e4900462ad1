/*
 * Runs RPC calls on a pool of worker threads that all take tasks from one shared queue. submit
 * keeps one ObjectRegistry per call owner, creating it on first use, and queues an InvokeCommand
 * bound to it. resize starts new workers, or queues one stop task for each surplus worker.
 */
package com.weldevex.javamw;

import java.util.Hashtable;

public class CommandPool {

	private MessageQueue queue = new MessageQueue();
	private Hashtable contexts;
	private int threadCount;

	public CommandPool(int threads) {
		contexts = new Hashtable();
		resize(threads);

	}

	public void resize(int requestedThreads) {
		while (threadCount < requestedThreads) {
			spawnWorker();
			++threadCount;
			if (Diagnostics.flipped)
				break;
		}
		// Shrinking only queues stop tasks, so threadCount drops at once, before any worker has
		// actually ended; each worker that takes a stop task leaves its loop.
		while (threadCount > requestedThreads) {
			requestStop();
			--threadCount;
			if (Diagnostics.flipped)
				break;
		}
	}
	
    public void submit(Connector callback, RpcCall call) {
    	
    	ObjectRegistry context = (ObjectRegistry)contexts.get(call.getOwner());
    	if( context == null ) {
    		context = new ObjectRegistry();
    		contexts.put(call.getOwner(), context);
    	}
    	
        enqueue(new InvokeCommand(call, context, callback));
    }

	private void enqueue(Task command) {
		queue.put(command);
	}

	private void spawnWorker() {
		Thread t = new WorkerThread(this);
		t.start();
	}

	private void requestStop() {
		enqueue(new StopCommand(this));
	}

	public void releaseContext(Object owner) {
		contexts.remove(owner);
		Diagnostics.log("Contexts alive: "+contexts.size());
	}

	static MessageQueue getQueue(CommandPool pool) {
		return pool.queue;
	}

}
