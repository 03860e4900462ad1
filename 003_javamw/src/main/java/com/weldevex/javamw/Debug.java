/*
 * Writes log lines prefixed with the thread name, only when logging is enabled and the line's
 * level is at or below the current level, where Errors is 0 and Trace is 1. A non-empty log file
 * name makes the first write open that file; if it cannot be opened or a write fails, lines go to
 * standard output instead. Also trims exception stack traces for callers.
 */
package com.weldevex.javamw;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Debug {
	public static int Errors = 0;
	public static int Trace = 1;

	private static boolean DEBUG = false;
	private static String logfile = "";
	private static FileOutputStream outfile = null;
	private static int debugLevel = Errors;

	static {
		outfile = null;
		logfile = "";
	}

	public static void write(String data, int level) {
		if (!DEBUG) {
			return;
		}
		synchronized (Debug.class) { // the file is opened once, by the first thread to log
		if (outfile == null && logfile != null && logfile.length() > 0) {
			// Trying to create log file
			try {
				outfile = new FileOutputStream(logfile);
			} catch (FileNotFoundException e) {
				outfile = null;
			}
		}
		}

		if (outfile != null) {
			try {
				synchronized (outfile) {
					if (level <= debugLevel) {
						outfile.write(("[" + Thread.currentThread().getName() + "]" + data + "\n").getBytes());
					}
				}
			} catch (IOException e) {
				if (level <= debugLevel) {
					System.out.println("[" + Thread.currentThread().getName() + "]" + data);
				}
			}
		} else {
			if (level <= debugLevel) {
				System.out.println("[" + Thread.currentThread().getName() + "]" + data);
			}
		}
	}
	
	/**
	 * Unless logging is on, keeps only the frames above the first one from Invoker: a trace A, B,
	 * Invoker, C becomes A, B, and with no Invoker frame the whole trace stays.
	 */
	public static Throwable cutStackTrace(Throwable e) {
		if(DEBUG) {
			return e;
		}
		
		StackTraceElement[] trace = e.getStackTrace();
		int i;
		for(i=0; i < trace.length && !trace[i].getClassName().equals(Invoker.class.getName()); i++);
		

		StackTraceElement[] newtrace = new StackTraceElement[i];
		
		for(int j=0; j < i; j++) {
			newtrace[j] = trace[j];
		}
		e.setStackTrace(newtrace);
		
		return e;
	}
	
	public static void  enableLog(int log) {
		if (log == 1) {
			DEBUG = true;
		} else {
			DEBUG = false;
		}
	}
	/**
	 * @return Returns the logfile.
	 */
	public static String getLogfile() {
		return logfile;
	}
	/**
	 * @param name The logfile to set.
	 */
	public static void setLogfile(String name) {
		logfile = name;
	}
	/**
	 * @return Returns the debugLevel.
	 */
	public static int getDebugLevel() {
		return debugLevel;
	}
	/**
	 * @param debugLevel The debugLevel to set.
	 */
	public static void setDebugLevel(int debugLevel) {
		// Any value of zero or less selects Errors, anything else Trace.
		if (debugLevel <= 0) {
			Debug.debugLevel = Errors;
		} else {
			Debug.debugLevel = Trace;
		}
	}
}
