/*
 * A blocking FIFO on the queue's own monitor: put appends and wakes one waiter, takeWithTimeout
 * removes the oldest item.
 */
package com.weldevex.javamw;

import java.util.ArrayList;

public class MessageQueue {
	static Object sentinel = new Object();
	private ArrayList items;
	private boolean interrupted = false;

	public MessageQueue() {
		this(100);
	}

	public MessageQueue(int size) {
		items = new ArrayList(size);
	}

	public synchronized void put(Object item) {
		items.add(item);
		notify();
	}

	public synchronized Object take() throws InterruptedException {
		return takeWithTimeout(0);
	}

	public synchronized Object takeWithTimeout(long delay) throws InterruptedException {
		interrupted = false;
		// Starting at sentinel repeats the loop until a real item is removed; a queued sentinel is
		// consumed, never returned.
		Object item = sentinel;

		do {
			if (items.isEmpty()) {
				wait(delay);
				if (interrupted)
					throw new InterruptedException();
				// A delay of 0 waits without limit; with a positive delay, any empty wakeup
				// returns null.
				if (delay > 0 && items.isEmpty())
					return null; // timed out
			}
			if (!items.isEmpty())
				item = items.remove(0);
		} while (item == sentinel);
		return item;
	}
}
