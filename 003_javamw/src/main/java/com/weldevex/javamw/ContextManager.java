/*
 * Maps thread names to InvokeContext objects in one static map under class-level locks; re-adding
 * a name replaces its context.
 */
package com.weldevex.javamw;

import java.util.HashMap;

public class ContextManager {
	private static HashMap threadCtxMap = new HashMap();
	
	static public synchronized void addThreadContext(String thrName, InvokeContext ctx) {
		threadCtxMap.put(thrName, ctx);
	}
	
	static public synchronized InvokeContext getThreadContext(String thrName) {
		return (InvokeContext)(threadCtxMap.get(thrName));
	}

}
