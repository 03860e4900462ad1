/*
 * Pairs an object with the ObjectRegistry it belongs to and a reference count that starts at one;
 * retain and release return the new count.
 */
package com.weldevex.javamw;

class ContextHandle {
	
    public Object value;
        
    private final ObjectRegistry owner;
    private int refCount;

    public ContextHandle(ObjectRegistry ctx, Object obj) {
    	owner = ctx;
    	value = obj;
    	refCount = 1;
    }
    
    public int release() {
    	return --refCount;
    }
    
    public int retain() {
    	return ++refCount;
    }
}
