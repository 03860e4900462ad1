package com.weldevex.javamw;

import java.util.Hashtable;

/**
 * The WorkerThreads and the queue of tasks they take from. The requests of each channel run in
 * a session of its own, made on its first request and kept until release.
 */
public class ContextPool {

	private TaskQueue queue = new TaskQueue();
	private Hashtable contexts = new Hashtable();
	private int threadCount = 0;

	public ContextPool(int threads) {
		resize(threads);
	}

	/**
	 * Adds workers, or queues one task per worker too many that stops the worker taking it,
	 * after the tasks already queued
	 */
	public synchronized void resize(int threads) {
		// Grows first. A shrink queues stop tasks behind the tasks already waiting, so those still
		// run.
		while (this.threadCount < threads) {
			new WorkerThread(this).start();
			this.threadCount++;
		}
		while (this.threadCount > threads) {
			this.queue.put(new Task() {
				public void execute() {
					((WorkerThread) Thread.currentThread()).requestStop();
				}
			});
			// Counted down when the stop is queued, not when a worker takes it.
			this.threadCount--;
		}
	}

	public void submit(Connection connection, ServiceRequest request) {
		// The request's channel keys its session. The first request on a channel creates the
		// registry, and later ones share it.
		ObjectRegistry registry = (ObjectRegistry) this.contexts.get(request.getChannel());
		if (registry == null) {
			registry = new ObjectRegistry();
			this.contexts.put(request.getChannel(), registry);
		}
		this.queue.put(new RequestTask(connection, request, registry));
	}

	public void release(Object channel) {
		// A later request on the same channel starts over with an empty registry.
		this.contexts.remove(channel);
		Log.log("Contexts alive: " + this.contexts.size(), Log.LEVEL_DEBUG);
	}

	static TaskQueue getTaskQueue(ContextPool pool) {
		return pool.queue;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
