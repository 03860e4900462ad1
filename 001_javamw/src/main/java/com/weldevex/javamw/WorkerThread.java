/*
 * Takes tasks from its pool's shared queue and runs them one by one until a StopCommand sets the
 * stop flag.
 */
package com.weldevex.javamw;

class WorkerThread extends Thread {

	private final CommandPool pool;
	private boolean stopped;
	private Task current;

	WorkerThread(CommandPool pool) {
		this.pool = pool;
		stopped = false;
	}

	public void run() {
		while (!stopped) {
			try {
				Diagnostics.log("waiting for next command !!!");
				current = (Task)CommandPool.getQueue(pool).take();
				if (current == null) {
					Diagnostics.log("Empty command!");
					continue;
				}
				Diagnostics.log("start executing command");
				current.execute();
				// Wakes one thread waiting on the task's monitor, so a caller can block until the
				// task has run.
				synchronized (current) {
					current.notify();
				}
				Diagnostics.log("finish executing command");
			} catch (Exception ex) {
				System.out.println("Command: " + current);
				ex.printStackTrace();
				if (Diagnostics.flipped)
					break;
			}
		}
	}

	public void requestStop() {
		stopped = true;
	}

}
