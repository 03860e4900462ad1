/*
 * Tests how Invoker picks among overloads by the converter's scores, and how Invoke and
 * CreateObject report a missing member or an exception thrown by the called code.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The choice among overloads in Invoker, through the converter's scores
 */
public class InvokerTest {

	/**
	 * select scores arguments through the converter set here, so it is installed once before any
	 * test runs.
	 */
	@BeforeClass
	public static void setConverter() {
		Invoker.setConverter(new ValueConverter());
	}

	/**
	 * Collects the public methods with this name and arity, lets select choose, and returns the
	 * winner's parameter types, or null when select picks none.
	 */
	private static Object chosen(Class cls, String name, Object... args) {
		Vector candidates = new Vector();
		for (Method m : cls.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) candidates.add(m);
		}
		Method m = (Method) Invoker.select(candidates, args);
		return m == null ? null : Arrays.asList(m.getParameterTypes());
	}

	@Test
	public void theOverloadWithTheLowestScoreWins() {
		// abs(long) wins for an int; ValueConverterTest scores an int 2 as long and 3 as int.
		assertEquals(Arrays.asList(long.class), chosen(Math.class, "abs", -3));
		assertEquals(Arrays.asList(float.class, float.class), chosen(Math.class, "max", 3, 7.5));
		assertNull(chosen(Math.class, "abs", "s"));
	}

	@Test
	public void aMissingMethodOrConstructorIsRefused() throws Exception {
		try {
			Invoker.Invoke(new StringBuffer(), "nope", new Object[0], new ObjectRegistry());
			fail();
		} catch (NoSuchMethodException expected) {
		}
		try {
			Invoker.CreateObject("java.lang.Math", new Object[] { 1 });
			fail();
		} catch (InstantiationException expected) {
		}
		// With no arguments, CreateObject returns the Class object itself rather than an instance.
		assertEquals(Math.class, Invoker.CreateObject("java.lang.Math", new Object[0]));
	}

	@Test
	public void theCalledCodesExceptionIsThrownAsItself() throws Exception {
		try {
			Invoker.Invoke("abc", "charAt", new Object[] { 9 }, new ObjectRegistry());
			fail();
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

}
