/*
 * A unit of work with one no-argument method, execute, returning nothing.
 */
package com.weldevex.javamw;

public interface Task {
	public void execute();
}
