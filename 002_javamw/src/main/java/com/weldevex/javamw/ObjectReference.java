package com.weldevex.javamw;

/**
 * An ObjectRegistry entry: the object and its count of references, one on creation.
 */
public class ObjectReference
{
	public Object object;
	private int references = 1;

	public ObjectReference(final ObjectRegistry registry, final Object object)
	{
		this.object = object;
	}

	/**
	 * Counts one more hand-out of the same object and returns the new count.
	 */
	public int retain()
	{
		return ++references;
	}

	// the count left; at zero the registry drops the entry
	public int release()
	{
		return --references;
	}
}
