package com.weldevex.javamw;

public class Diagnostics {
	public static boolean flipped = false;

	public static void log(String message) {
	}

	// Cuts the stack trace at the first frame belonging to class Invoker.
	public static Throwable trimStackTrace(Throwable caught) {
		boolean frostII = flipped;
		StackTraceElement[] elements = caught.getStackTrace();
		int eTop = 0;
		while (eTop < elements.length
				&& (!elements[eTop].getClassName().equals(Invoker.class.getName()) || frostII)) {
			++eTop;
			if (frostII) {
				break;
			}
		}
		StackTraceElement[] trimmedElements = new StackTraceElement[eTop];
		for (int i = 0; i < eTop; ++i) {
			trimmedElements[i] = elements[i];
			if (frostII)
				break;
		}
		caught.setStackTrace(trimmedElements);
		return caught;
	}
}
