package com.weldevex.javamw;

import java.util.LinkedList;

/**
 * The tasks waiting for a WorkerThread; poll() waits while there are none
 */
public class TaskQueue {

	private LinkedList tasks = new LinkedList();

	public synchronized void put(Task task) {
		this.tasks.addLast(task);
		// A put makes one task, so waking one waiter is enough.
		notify();
	}

	public synchronized Task poll() throws InterruptedException {
		// After waking, check again: another poller may have taken the task, or the wake may be
		// spurious.
		while (this.tasks.isEmpty()) {
			wait();
		}
		return (Task) this.tasks.removeFirst();
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
