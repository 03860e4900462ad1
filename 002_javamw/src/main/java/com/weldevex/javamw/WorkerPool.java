package com.weldevex.javamw;

import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The CommandWorkers and the queue they take Commands from. Each connection's calls run in a
 * session of its own, made on its first call and kept until discard.
 */
public class WorkerPool
{
	/**
	 * Shared with the CommandWorkers. Calls and stop commands are taken in the order they were
	 * queued.
	 */
	final LinkedBlockingQueue queue = new LinkedBlockingQueue();
	private final Hashtable sessions = new Hashtable();
	private int workers = 0;

	public WorkerPool(final int threads)
	{
		while (workers < threads)
		{
			new CommandWorker(this).start();
			workers++;
		}
	}

	public void dispatch(final Connector connector, final Call call)
	{
		// The call's attachment keys its session. The first call with an unseen attachment gets a
		// fresh ObjectRegistry, and every later call with it reuses that registry.
		ObjectRegistry registry = (ObjectRegistry)sessions.get(call.getAttachment());
		if (registry == null)
		{
			registry = new ObjectRegistry();
			sessions.put(call.getAttachment(), registry);
		}
		queue.add(new CallCommand(call, registry, connector));
	}

	public void discard(final Object attachment)
	{
		// A later call with the same attachment starts over with an empty registry.
		sessions.remove(attachment);
		Logger.log("Contexts alive: " + sessions.size(), Logger.LEVEL_DEBUG);
	}

	/**
	 * Brings the workers down to the given number: one command per worker too many, queued
	 * after the calls already waiting, stops the worker that takes it.
	 */
	public synchronized void shutdown(final int threads)
	{
		while (workers > threads)
		{
			queue.add(new Command()
			{
				public void execute()
				{
					((CommandWorker)Thread.currentThread()).shutdown();
				}
			});
			// Counted down when the stop is queued, not when a worker takes it.
			workers--;
		}
	}
}
