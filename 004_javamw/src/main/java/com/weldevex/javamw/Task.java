package com.weldevex.javamw;

/**
 * A unit of work that a WorkerThread takes from the ContextPool's queue and runs
 */
public interface Task {

	/**
	 * Each task is handed to a single poll, since poll removes it.
	 */
	public void execute();

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
