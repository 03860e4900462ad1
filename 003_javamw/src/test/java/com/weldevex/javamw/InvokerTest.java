/*
 * Exercises Invoker with a DefaultConverter set once for the class: choosing among real JDK
 * overloads, refusing unknown methods and constructors, and passing on the called method's own
 * exception.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** Invoker.select's choice among overloads, through the converter's penalties. */
public class InvokerTest
{
    @BeforeClass
    public static void setConverter()
    {
        Invoker.setConverter(new DefaultConverter());
    }

    /**
     * Collects the public methods of cls with that name and parameter count, the candidate list
     * select takes.
     */
    private static Vector overloads(Class cls, String name, int arity)
    {
        Vector v = new Vector();
        for (Method m : cls.getMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == arity)
            {
                v.add(m);
            }
        }
        return v;
    }

    private static Object parameters(Object selected)
    {
        return Arrays.asList(((Method) selected).getParameterTypes());
    }

    @Test
    public void theOverloadWithTheLowestPenaltyWins() throws Exception
    {
        // -3 is expected to pick abs(long) over the int, float and double overloads, and 3 with
        // 7.5 to pick max(float, float).
        assertEquals(Arrays.asList(long.class), parameters(Invoker.select(overloads(Math.class, "abs", 1), new Object[] {-3})));
        assertEquals(Arrays.asList(float.class, float.class), parameters(Invoker.select(overloads(Math.class, "max", 2), new Object[] {3, 7.5})));
        // When no overload accepts a String, select returns null rather than throwing.
        assertNull(Invoker.select(overloads(Math.class, "abs", 1), new Object[] {"s"}));
        Vector single = overloads(String.class, "length", 0);
        // A lone candidate comes back as it is.
        assertSame(single.get(0), Invoker.select(single, new Object[0]));
    }

    @Test
    public void aMissingMethodOrConstructorIsRefused() throws Exception
    {
        try
        {
            Invoker.Invoke(new StringBuffer(), "nope", new Object[0], new SessionContext());
            fail();
        }
        catch (NoSuchMethodException expected)
        {
        }
        try
        {
            Invoker.CreateObject("java.lang.Math", new Object[] {1});
            fail();
        }
        catch (InstantiationException expected)
        {
        }
        // With no arguments and no public constructor, CreateObject is expected to return the
        // Class object itself.
        assertEquals(Math.class, Invoker.CreateObject("java.lang.Math", new Object[0]));
    }

    @Test
    public void theCalledCodesExceptionIsThrownAsItself() throws Exception
    {
        try
        {
            // charAt(9) on a three-character string throws inside the called method, and Invoke
            // must rethrow that exception, not a reflection wrapper.
            Invoker.Invoke("abc", "charAt", new Object[] {9}, new SessionContext());
            fail();
        }
        catch (StringIndexOutOfBoundsException expected)
        {
        }
    }
}
