package com.weldevex.javamw;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The settings of a session: case of names, string encoding, numbers as Java objects, and the
 * jars added to its class path (each named by its path)
 */
public class BridgeConfig {

	public static boolean oneShot = false;

	private boolean ignoreCase = false;
	private String encoding = "UTF-8";
	private boolean alwaysUseJavaObjects = false;
	private HashMap jars = new HashMap();

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public boolean getIgnoreCase() {
		return this.ignoreCase;
	}

	/**
	 * @param encoding charset name; an unknown one is refused
	 */
	public void setEncoding(String encoding) {
		Log.log("Setting encoding to " + encoding, Log.LEVEL_DEBUG);
		// Throws for an unknown or illegal charset name before the field changes, so the old
		// encoding stays.
		Charset.forName(encoding);
		this.encoding = encoding;
	}

	public String getEncoding() {
		return this.encoding;
	}

	public void setAlwaysUseJavaObjects(boolean use) {
		this.alwaysUseJavaObjects = use;
	}

	public boolean getAlwaysUseJavaObjects() {
		return this.alwaysUseJavaObjects;
	}

	public void setAdditionalClassPath(String jar) throws MalformedURLException {
		// A jar already added keeps its loader; only reloadJar makes a new one.
		if (this.jars.get(jar) == null) {
			this.jars.put(jar, new JarClassLoader(jar));
		}
	}

	public void reloadJar(String jar) throws MalformedURLException {
		// Removing first forces a fresh JarClassLoader for the path.
		this.jars.remove(jar);
		setAdditionalClassPath(jar);
	}

	public void resetDynamicJars() {
		this.jars.clear();
	}

	/**
	 * @return the class of that name from the added jars, or null
	 */
	public Class findClass(String name) {
		// HashMap order: where two jars hold the same class name, which one is found first is not
		// fixed.
		for (Iterator it = this.jars.values().iterator(); it.hasNext();) {
			Class found = ((JarClassLoader) it.next()).loadClassByName(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
