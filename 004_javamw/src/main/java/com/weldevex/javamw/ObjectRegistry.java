package com.weldevex.javamw;

import java.util.HashMap;

/**
 * The session of one connection: its settings and the objects handed out to it, each counted
 * by its references. Object 0 is the invoker class Invoker, -1 the session itself.
 */
public class ObjectRegistry extends BridgeConfig {

	/**
	 * A handed-out object and its count of references, one on creation
	 */
	private static class Entry {
		Object object;
		int references = 1;

		Entry(Object object) {
			this.object = object;
		}
	}

	private HashMap objects = new HashMap();

	public Object getObject(int id) {
		Log.log("Getting " + id, Log.LEVEL_DEBUG);
		if (id == 0) {
			return Invoker.class;
		}
		if (id == -1) {
			return this;
		}
		Entry entry = (Entry) this.objects.get(Integer.valueOf(id));
		return (entry == null) ? null : entry.object;
	}

	/**
	 * @return the object's id; handing out the same object again adds a reference
	 */
	public int putObject(Object obj) {
		// The id starts at the object's identity hash. If another object already holds that id,
		// the probe moves to the next integer until it reaches this object's own entry or a free
		// id.
		Integer id = Integer.valueOf(System.identityHashCode(obj));
		Entry entry = (Entry) this.objects.get(id);
		// The comparison is by identity, so two equal but distinct objects get ids of their own.
		while (entry != null && entry.object != obj) { // another object holds this id
			id = Integer.valueOf(id.intValue() + 1);
			entry = (Entry) this.objects.get(id);
		}
		if (entry == null) {
			this.objects.put(id, new Entry(obj));
		} else {
			entry.references++;
		}
		Log.log("Putting " + (obj == null ? "null" : obj.getClass().getName()) + " under id " + id, Log.LEVEL_DEBUG);
		return id.intValue();
	}

	/**
	 * Drops one reference; the object goes with the last
	 */
	public void delObject(int id) {
		Log.log("Deleting " + id, Log.LEVEL_DEBUG);
		Integer key = Integer.valueOf(id);
		Entry entry = (Entry) this.objects.get(key);
		// An unknown id is ignored, so an extra delete does nothing.
		if (entry != null && --entry.references == 0) {
			this.objects.remove(key);
		}
	}

	public void reset() {
		Log.log("Context clean!", Log.LEVEL_DEBUG);
		// Every entry goes, whatever its count; ids 0 and -1 still resolve because they are never
		// stored.
		this.objects.clear();
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
