/*
 * Tests ObjectRegistry's reference counting, its two fixed ids, reset, and separate ids for
 * distinct objects.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectRegistryTest {

	@Test
	public void anObjectLivesUntilEveryReferenceIsDropped() {
		ObjectRegistry registry = new ObjectRegistry();
		Object o = new Object();
		// Putting one object twice returns one id with two references, so the first delObject
		// leaves it and the second removes it.
		int id = registry.putObject(o);
		assertEquals(id, registry.putObject(o));
		registry.delObject(id);
		assertSame(o, registry.getObject(id));
		registry.delObject(id);
		assertNull(registry.getObject(id));
		// A delObject on an id that is already gone must not throw.
		registry.delObject(id);
	}

	@Test
	public void theInvokerAndTheSessionHaveFixedIdsAndResetEmptiesTheRest() {
		ObjectRegistry registry = new ObjectRegistry();
		// Id 0 gives the Invoker class and -1 the registry itself; reset drops the objects put
		// since.
		assertSame(Invoker.class, registry.getObject(0));
		assertSame(registry, registry.getObject(-1));
		int id = registry.putObject("kept");
		registry.reset();
		assertNull(registry.getObject(id));
	}

	@Test
	public void objectsWhoseIdentityHashesCollideKeepIdsOfTheirOwn() {
		ObjectRegistry registry = new ObjectRegistry();
		Object[] objects = new Object[300000]; // enough for some identity hashes to coincide
		int[] ids = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = new Object();
			ids[i] = registry.putObject(objects[i]);
		}
		for (int i = 0; i < objects.length; i++) {
			assertSame(objects[i], registry.getObject(ids[i]));
		}
	}

}
