/*
 * Checks SessionContext's ids: reference counting by putObject and delObject, the fixed ids 0 and
 * -1, reset, and distinct ids for many objects.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SessionContextTest
{
    @Test
    public void anObjectLivesUntilEveryReferenceIsDropped()
    {
        SessionContext ctx = new SessionContext();
        Object o = new Object();
        int id = ctx.putObject(o);
        // Putting the same object again returns the same id and adds a second reference, so the
        // first delObject leaves it resolvable.
        assertEquals(id, ctx.putObject(o));
        ctx.delObject(id);
        assertSame(o, ctx.resolveObject(id));
        ctx.delObject(id);
        assertNull(ctx.resolveObject(id));
        // Deleting an id that is already gone is expected to pass without throwing.
        ctx.delObject(id);
    }

    @Test
    public void theInvokerAndTheSessionHaveFixedIdsAndResetEmptiesTheRest()
    {
        SessionContext ctx = new SessionContext();
        assertSame(Invoker.class, ctx.resolveObject(0));
        assertSame(ctx, ctx.resolveObject(-1));
        int id = ctx.putObject("kept");
        ctx.reset();
        assertNull(ctx.resolveObject(id));
    }

    @Test
    public void objectsWhoseIdentityHashesCollideKeepIdsOfTheirOwn()
    {
        SessionContext ctx = new SessionContext();
        // So many objects make coinciding identity hashes likely; each id must still resolve to
        // its own object.
        Object[] objects = new Object[300000]; // enough for some identity hashes to coincide
        int[] ids = new int[objects.length];
        for (int i = 0; i < objects.length; i++)
        {
            objects[i] = new Object();
            ids[i] = ctx.putObject(objects[i]);
        }
        for (int i = 0; i < objects.length; i++)
        {
            assertSame(objects[i], ctx.resolveObject(ids[i]));
        }
    }
}
