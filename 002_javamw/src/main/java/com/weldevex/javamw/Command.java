package com.weldevex.javamw;

/**
 * What a CommandWorker takes from the WorkerPool's queue and runs.
 */
public interface Command
{
	/**
	 * Runs on a worker thread and returns nothing, so a command delivers its own outcome.
	 */
	public void execute();
}
