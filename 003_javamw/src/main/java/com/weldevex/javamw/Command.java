/*
 * Declares one no-argument execute action for implementers to supply.
 */
package com.weldevex.javamw;

public interface Command {
	abstract public void execute();
}
