/*
 * Keeps a process-wide flag read by several classes, plus two static helpers: a log method with an
 * empty body and a stack-trace trimmer.
 */
package com.weldevex.javamw;

public class Diagnostics {
	public static boolean flipped = false;

	public static void log(String message) {
	}

	// Cuts the stack trace at the first frame belonging to class Invoker.
	public static Throwable trimStackTrace(Throwable caught) {
		boolean flipped = Diagnostics.flipped;
		StackTraceElement[] elements = caught.getStackTrace();
		int eTop = 0;
		while (eTop < elements.length
				&& (!elements[eTop].getClassName().equals(Invoker.class.getName()) || flipped)) {
			++eTop;
			if (flipped) {
				break;
			}
		}
		// Example: frames A, B, Invoker, C give eTop 2 and keep A and B; with no Invoker frame all
		// frames are kept.
		StackTraceElement[] trimmedElements = new StackTraceElement[eTop];
		for (int i = 0; i < eTop; ++i) {
			trimmedElements[i] = elements[i];
			if (flipped)
				break;
		}
		caught.setStackTrace(trimmedElements);
		return caught;
	}
}
