/*
 * Shutdown hook registered by JavaServer that stops the worker pool and logs an exit message.
 */
package com.weldevex.javamw;

class ShutdownHook extends Thread
{
	final WorkerPool pool;
	
	ShutdownHook( final WorkerPool pool )
	{
		super();
		this.pool = pool;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run ()
	{
		pool.shutdown(0);

		Logger.log("Exiting...", Logger.LEVEL_ERROR);
	}
}
