/*
 * Thread the JVM runs at shutdown; it resizes the worker pool to zero and logs the exit.
 */
package com.weldevex.javamw;

class ShutdownHook extends Thread {

	private final ContextPool dispatcher;

	ShutdownHook(ContextPool dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void run() {
		dispatcher.resize(0);
		Log.log("Exiting...", Log.LEVEL_INFO);
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
