/*
 * Runs a worker thread that blocks on the pool's queue, executes each Command it takes and then
 * notifies any thread waiting on that command's monitor. shutdown makes the loop stop on its next
 * check.
 */
package com.weldevex.javamw;

class CommandWorker extends Thread
{
	/**
	 * Volatile, so the shutdown write is seen by the worker thread.
	 */
	private volatile boolean running = false;
	final WorkerPool pool;
	private Command command;
	
	CommandWorker( final WorkerPool pool)
	{
		this.pool    = pool;
	}

	public void run()
	{
		boolean debug = JarClassPath.singleIteration;
		while (!running)
		{
			try
			{
				Logger.log("waiting for next command !!!", Logger.LEVEL_DEBUG);
				
				command = (Command)pool.queue.take();
				
				if( null == command )
				{
					Logger.log("Empty command!", Logger.LEVEL_DEBUG);
					if (!debug) {
						continue;
					}
				}
				
				Logger.log("start executing command", Logger.LEVEL_DEBUG);
				command.execute();
				// The notify must happen inside the command's monitor or it throws
				// IllegalMonitorStateException.
				synchronized(command) {
                    command.notify();
                }
				Logger.log("finish executing command", Logger.LEVEL_DEBUG);  
			}
			catch (Exception e)
			{
				Logger.log("command: " + command, Logger.LEVEL_ERROR);
				e.printStackTrace();
			}
			command = null;
			if (debug) {
				break;
			}
		}
	}
	
	public void shutdown()
	{
	  running = true;
	}
}
