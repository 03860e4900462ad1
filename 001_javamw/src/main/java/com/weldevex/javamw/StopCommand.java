/*
 * Ends the WorkerThread that takes it by setting that thread's stop flag.
 */
package com.weldevex.javamw;

class StopCommand implements Task {

	private final CommandPool pool;

	StopCommand(CommandPool pool) {
		this.pool = pool;
	}

	public void execute() {
		WorkerThread t = (WorkerThread)Thread.currentThread();
		t.requestStop();
	}

}
