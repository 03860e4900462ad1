package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** q's choice among overloads and constructors, through the converter's scores. */
public class InvokerTest {
	private final ObjectRegistry session = new ObjectRegistry();

	@BeforeClass
	public static void setConverter() {
		q.setConverter(new DefaultConverter());
	}

	@Test
	public void theOverloadWithTheLowestScoreWins() throws Exception {
		assertEquals(new Float(7.5), q.Invoke(Math.class, "max", new Object[] {new Integer(3), new Double(7.5)}, session));
		assertEquals(new Long(3), q.Invoke(Math.class, "abs", new Object[] {new Integer(-3)}, session));
		assertEquals("3", q.Invoke(String.class, "valueOf", new Object[] {new Integer(3)}, session));
	}

	@Test
	public void aMissingMethodOrConstructorIsRefused() throws Exception {
		try {
			q.Invoke(new StringBuffer(), "nope", new Object[0], session);
			fail();
		} catch (NoSuchMethodException expected) {
		}
		try {
			q.CreateObject("java.lang.Math", new Object[] {new Integer(1)});
			fail();
		} catch (InstantiationException expected) {
		}
		assertEquals(Math.class, q.CreateObject("java.lang.Math", new Object[0]));
	}

	@Test
	public void theCalledCodesExceptionIsTheResult() throws Exception {
		Object result = q.Invoke("abc", "charAt", new Object[] {new Integer(9)}, session);
		assertEquals(StringIndexOutOfBoundsException.class, result.getClass());
		assertNull(q.GetField(new java.awt.Point(), "nope", true, session));
	}
}
