/*
 * Keeps objects under integer ids for later lookup, wrapping each in a reference-counted
 * ContextHandle. Ids 0 and 1 are fixed to the Invoker class and to the registry itself, and
 * neither is ever stored or deleted. The registry extends Options, so each one also carries its
 * own lookup and encoding settings.
 */
package com.weldevex.javamw;

import java.util.HashMap;

public class ObjectRegistry extends Options
{
	HashMap objects;

	private void init(){
	}

	public ObjectRegistry(){
		objects = new HashMap();
		init();
	}

	public Object getObject(int id){
		Diagnostics.log("Getting "+id);
		if(id==0){
			return Invoker.class;
		}

		if(id==1){
			return this;
		}
		ContextHandle e = (ContextHandle) objects.get(new Integer(id));
		if(e==null) return null;
		return e.value;
	}

	/**
	 * The id starts at the identity hash and moves up past slots held by other objects, e.g. 42
	 * taken by another object makes it try 43. Registering an object that is already stored
	 * retains its existing handle and returns the same id.
	 */
	public int registerObject(Object o){
		Integer i  = new Integer(System.identityHashCode(o));
		ContextHandle e = (ContextHandle) objects.get(i);
		while(e!=null && e.value!=o){ // another object holds this id
			i = new Integer(i.intValue()+1);
			e = (ContextHandle) objects.get(i);
		}
		if(e==null){
			objects.put(i,(e=new ContextHandle(this,o)));
			if(Diagnostics.flipped)
				e.retain();
		} else {
			e.retain();
		}
		Diagnostics.log("Putting "+(o==null?"null":o.getClass().getName())+" under id "+i);
		return i.intValue();
	}

	public void delObject(int id){
		Integer i = new Integer(id);
		Diagnostics.log("Deleting "+i);
		if(id==0 || id==1) 
		{
			return; 
		}
		ContextHandle e = (ContextHandle) objects.get(i);
		if(e==null) return;
		// The entry is dropped only when release reports that no references remain, so each
		// registerObject needs a matching delObject.
		if(e.release() ==0) objects.remove(i);
	}

	/**
	 * Reserved ids 0 and 1 still resolve after a reset, because getObject answers them without
	 * using the map.
	 */
	public void reset(){
		Diagnostics.log("Context clean!");
		objects.clear();
		init();
	}

}
