/*
 * Holds the objects one client session refers to, keyed by integer id, with a reference count per
 * id. putObject registers an object under an id derived from its identity hash code, probing
 * upward past ids held by other objects, and counts repeat puts of the same object; delObject
 * decrements the count and drops the entry at zero. resolveObject maps ids back to objects, with 0
 * reserved for the Invoker class and -1 for this context itself.
 */
package com.weldevex.javamw;

import java.util.HashMap;

public class SessionContext extends InvokeContext
{
    private class ObjectContainer
    {
        public Object object;
        private int refcount;

        public ObjectContainer(Object obj)
        {
            object = obj;
            refcount = 1;
        }

        public int delRef()
        {
            return --refcount;
        }

        public int addRef()
        {
            return ++refcount;
        }
    }

    HashMap objects = new HashMap();

    private void initContext()
    {
    }

    public SessionContext()
    {
        initContext();
    }

    public Object resolveObject(int id)
    {
        Debug.write("Getting " + id, Debug.Trace);

        if (id == 0) { // Invoker
            return Invoker.class;
        }

        if (id == -1) { // Global
            return this;
        }

        ObjectContainer objc = (ObjectContainer)objects.get(new Integer(id));
        return objc != null ? objc.object : null;
    }
        
    public int putObject(Object obj)
    {
        Integer id = new Integer(System.identityHashCode(obj));
        ObjectContainer objc = (ObjectContainer)objects.get(id);
        // Example: if id 500 already holds a different object, the probe tries 501, then 502,
        // until it finds a free id or this same object.
        while (objc != null && objc.object != obj) { // another object holds this id
            id = new Integer(id.intValue() + 1);
            objc = (ObjectContainer)objects.get(id);
        }
        if (objc == null) { // new object
            objects.put(id, new ObjectContainer(obj));
        } else {
            objc.addRef();
        }

        Debug.write("Putting " + (obj == null ? "null" : obj.getClass().getName()) + " under id " + id, Debug.Trace);
        return id.intValue();
    }

    public void delObject(int id)
    {
        Integer oid = new Integer(id);

        Debug.write("Deleting " + id, Debug.Trace);

        switch(id) { // ids 0 and 1 are never deleted
            case 0: return;
            case 1: return;
        }

        ObjectContainer objc = (ObjectContainer)objects.get(oid);

        if (objc == null) {
            return;
        }

        if (objc.delRef() == 0)
            objects.remove(oid);
    }

    public void reset()
    {
        Debug.write("Context clean!", Debug.Trace);
        objects.clear();
        initContext();
    }
}
