/*
 * Checks that registerObject gives each of many distinct objects an id under which getObject
 * returns that same object, even where their identity hashes coincide.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectRegistryTest {

	@Test
	public void objectsWhoseIdentityHashesCollideKeepIdsOfTheirOwn() {
		ObjectRegistry registry = new ObjectRegistry();
		Object[] objects = new Object[300000]; // enough for some identity hashes to coincide
		int[] ids = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = new Object();
			ids[i] = registry.registerObject(objects[i]);
		}
		for (int i = 0; i < objects.length; i++) {
			assertSame(objects[i], registry.getObject(ids[i]));
		}
	}
}
