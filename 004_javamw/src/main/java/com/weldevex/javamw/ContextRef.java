package com.weldevex.javamw;

/**
 * A request argument naming an object handed out earlier in the session
 */
public class ContextRef {

	/**
	 * Not checked here; it resolves only against the session's registry.
	 */
	public final int id;

	public ContextRef(int id) {
		this.id = id;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
