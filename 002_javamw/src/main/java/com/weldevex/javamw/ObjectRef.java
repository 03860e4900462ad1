package com.weldevex.javamw;

/**
 * A request argument naming an object handed out earlier in the session.
 */
public class ObjectRef
{
	/**
	 * An id in the session's ObjectRegistry. CallCommand.resolve swaps it for the object.
	 */
	public final int id;

	public ObjectRef(final int id)
	{
		this.id = id;
	}
}
