/*
 * Hands out int ids for objects and maps ids back to objects, keeping one ObjectReference per id.
 * Registering the same object again retains its existing reference, and delObject removes the id
 * once release returns 0. getObject reserves id 0 for the Dispatcher class and id -1 for the
 * registry itself. Because it extends JarClassPath, the same instance also holds the jar loaders.
 */
package com.weldevex.javamw;

import java.util.HashMap;

public class ObjectRegistry extends JarClassPath {

    HashMap objectsById = new HashMap(); // map between Java recognized Integer object id and an instance of ObjectReference

    public ObjectRegistry() {
        init();

    }

    private void init() {
    }

    public Object getObject(int id) {
        Logger.log("Getting " + id, Logger.LEVEL_DEBUG);
        // Reserved ids are answered before the map is consulted; unknown or deleted ids yield
        // null.
        if (id == 0) {
            return Dispatcher.class;
        }
        if (id == -1) {
            return this;
        }
        ObjectReference t = (ObjectReference) objectsById.get(new Integer(id));
        return (t == null) ? null : t.object;
    }

    public int register(Object o) {
        // Ids start at the object's identity hash code and probe upward past slots held by other
        // objects: if 500 holds another object and 501 is free, the object gets 501.
        Integer id = new Integer(System.identityHashCode(o));
        ObjectReference t = (ObjectReference)objectsById.get(id);
        while (t != null && t.object != o) { // another object holds this id
            id = new Integer(id.intValue() + 1);
            t = (ObjectReference)objectsById.get(id);
        }
        if (t == null) {
            objectsById.put(id, new ObjectReference(this, o));
			if (JarClassPath.singleIteration) {t.retain();}
        } else {
            // The same object is already registered under this id, so its count is raised instead
            // of a new id being added.
            t.retain();
        }
        Logger.log("Putting "
                + ((o == null) ? "null" : o.getClass().getName()) + " under id "
                + id, Logger.LEVEL_DEBUG);
        return id;
    }

    public void delObject(int id) {
        Integer objectId = new Integer(id);

        Logger.log("Deleting " + id, Logger.LEVEL_DEBUG);

        if (id != 0 && id != 1) // ids 0 and 1 are never deleted
        {
            // Unknown ids are ignored, and an id is removed only when release reports 0, so each
            // register call needs a matching delObject.
            ObjectReference t = (ObjectReference) objectsById.get(objectId);
            if (t == null) {
                return;
            }
            if (t.release() == 0) {
                objectsById.remove(objectId);
            }
        }
    }

    public void reset() {

        Logger.log("Context clean!", Logger.LEVEL_DEBUG);

        // Drops every registration at once, whatever the counts.
        objectsById.clear();
        init();
    }
}
