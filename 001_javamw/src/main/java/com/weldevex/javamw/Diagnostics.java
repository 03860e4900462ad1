package com.weldevex.javamw;

public class Diagnostics {
	static Class cachedClass;
	public static boolean flipped = false;

	public static void log(String message) {
	}

	// Cuts the stack trace at the first frame belonging to class q.
	public static Throwable trimStackTrace(Throwable caught) {
		boolean frostII = flipped;
		StackTraceElement[] elements = caught.getStackTrace();
		int eTop = 0;
		while (eTop < elements.length
				&& (!elements[eTop].getClassName().equals((cachedClass == null ? (cachedClass = loadClass("com.weldevex.javamw.q")) : cachedClass).getName()) || frostII)) {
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

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
