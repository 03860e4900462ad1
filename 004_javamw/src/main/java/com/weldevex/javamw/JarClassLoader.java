/*
 * Class loader that searches the single jar or directory given as a file path. loadClassByName
 * loads and initializes the named class through it. If the class is not found, it prints the stack
 * trace and returns null.
 */
package com.weldevex.javamw;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JarClassLoader extends URLClassLoader {

	public JarClassLoader(String pathToJar) throws MalformedURLException {
		super(new URL[] { new File(pathToJar).toURI().toURL() });
	}

	public Class loadClassByName(String className) {
		Class loadedClass = null;
		try {
			// find class by given name
			loadedClass = Class.forName(className, true, this);
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			loadedClass = null;
		}
		return loadedClass;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
