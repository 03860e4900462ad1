/*
 * Tests Invoker.Invoke and CreateObject with a DefaultConverter that is set once for the class. It
 * checks which overload wins for given arguments, what is thrown when nothing matches, and that an
 * exception thrown by the called method comes back as the result.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The invoker's choice among overloads and constructors, through the converter's scores. */
public class InvokerTest {
	private final ObjectRegistry session = new ObjectRegistry();

	@BeforeClass
	public static void setConverter() {
		Invoker.setConverter(new DefaultConverter());
	}

	@Test
	public void theOverloadWithTheLowestScoreWins() throws Exception {
		// The expected result types show which overload was picked: the float max for an Integer
		// and a Double, and the long abs for an Integer.
		assertEquals(new Float(7.5), Invoker.Invoke(Math.class, "max", new Object[] {new Integer(3), new Double(7.5)}, session));
		assertEquals(new Long(3), Invoker.Invoke(Math.class, "abs", new Object[] {new Integer(-3)}, session));
		assertEquals("3", Invoker.Invoke(String.class, "valueOf", new Object[] {new Integer(3)}, session));
	}

	@Test
	public void aMissingMethodOrConstructorIsRefused() throws Exception {
		try {
			Invoker.Invoke(new StringBuffer(), "nope", new Object[0], session);
			fail();
		} catch (NoSuchMethodException expected) {
		}
		try {
			Invoker.CreateObject("java.lang.Math", new Object[] {new Integer(1)});
			fail();
		} catch (InstantiationException expected) {
		}
		// With no arguments and no matching constructor, CreateObject is expected to hand back the
		// class itself.
		assertEquals(Math.class, Invoker.CreateObject("java.lang.Math", new Object[0]));
	}

	@Test
	public void theCalledCodesExceptionIsTheResult() throws Exception {
		Object result = Invoker.Invoke("abc", "charAt", new Object[] {new Integer(9)}, session);
		assertEquals(StringIndexOutOfBoundsException.class, result.getClass());
		// With checkOnly true, a name that is neither a property nor a field is expected to give
		// null.
		assertNull(Invoker.GetField(new java.awt.Point(), "nope", true, session));
	}
}
