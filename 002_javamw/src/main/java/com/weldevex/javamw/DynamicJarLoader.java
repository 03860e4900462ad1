package com.weldevex.javamw;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads classes from one jar added to a session's class path.
 */
public class DynamicJarLoader extends URLClassLoader
{
	public DynamicJarLoader(final String path) throws MalformedURLException
	{
		// A relative path resolves against the process's working directory.
		super(new URL[] { new File(path).toURI().toURL() });
	}

	// the class of that name in the jar, or null
	public Class findJarClass(final String name)
	{
		try
		{
			// Static initializers run on load. The parent loader is asked first, so a class
			// already on the main class path comes from there.
			return Class.forName(name, true, this);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}
}
