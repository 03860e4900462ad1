/*
 * Class-wide synchronized map from string id to BridgeConfig; registering an id again replaces its
 * entry, and lookup returns null for unknown ids.
 */
package com.weldevex.javamw;

import java.util.HashMap;

public class ThreadContexts {

	private static HashMap registry = new HashMap();
	
	public static synchronized void register(String id, BridgeConfig cfg) {
		registry.put(id, cfg);
	}
	
	public static synchronized BridgeConfig lookup(String id) {
		return (BridgeConfig) registry.get(id);
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
