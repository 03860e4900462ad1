/*
 * Pool thread that takes a Task from the dispatcher's queue, executes it, then notifies any thread
 * waiting on that task object. It repeats until requestStop sets the volatile stopped flag.
 */
package com.weldevex.javamw;

class WorkerThread extends Thread {

	private volatile boolean stopped;
	private Task currentCommand;
	private final ContextPool dispatcher;

	WorkerThread(ContextPool dispatcher) {
		this.dispatcher = dispatcher;
		this.stopped = false;
	}

	public void run() {
		boolean oneShot = BridgeConfig.oneShot;
		while (!stopped) {
			try {
				Log.log("waiting for next command !!!", Log.LEVEL_DEBUG);
				this.currentCommand = (Task) ContextPool.getTaskQueue(dispatcher).poll();
				if (this.currentCommand == null) {
					Log.log("Empty command!", Log.LEVEL_DEBUG);
					if (!oneShot) continue;
				}
				Log.log("start executing command", Log.LEVEL_DEBUG);
				this.currentCommand.execute();
				// notify needs the task's monitor; a thread waiting on the same object wakes only
				// after execute has finished.
				synchronized (this.currentCommand) {
					this.currentCommand.notify();
				}
				Log.log("finish executing command", Log.LEVEL_DEBUG);
			} catch (Exception e) {
				// An exception from one task is logged and printed, and the thread goes on to the
				// next task.
				Log.log("command: " + this.currentCommand, Log.LEVEL_INFO);
				e.printStackTrace();
			}
			this.currentCommand = null;
			if (oneShot) break;
		}
	}

	public void requestStop() {
		this.stopped = true;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
