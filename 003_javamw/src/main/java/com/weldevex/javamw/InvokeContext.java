/*
 * Holds per-caller settings: a case-insensitivity flag, a client charset name, a flag for using
 * Java objects, and a registry of jar class loaders. setAdditionalClassPath normalizes a path,
 * downloads the jar, and stores a JarLoader under that normalized path, skipping paths already
 * present. findClass asks each registered loader in turn and returns the first class found.
 * reloadJar removes the entry and then registers it again, so the jar is downloaded anew.
 */
package com.weldevex.javamw;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class InvokeContext 
{
    private boolean             ignoreCase;
    
    /**
     * Stays "UTF-8" unless setEncoding is given a name that Charset.forName accepts.
     */
    private String clientEncoding = "UTF-8";

    /**
     * Maps normalized path strings to JarLoader instances. It is package-private, so other classes
     * in the package can read or change it.
     */
    HashMap jarLoaders = new HashMap();
    /**
     * Create an InvokeContext
     */
    public InvokeContext() {
        ignoreCase = false;
    }

    /**
     * Sets whether identifier lookups ignore case.
     * @param ic a boolean argument 
     */
    public void setIgnoreCase(boolean ic)
    {
        ignoreCase = ic;
    }

    public boolean getIgnoreCase()
    {
        return ignoreCase;
    }
    
    public String clientEncoding() {
    	return clientEncoding;
    }
    
    /**
     * An invalid or unsupported charset name makes Charset.forName throw before the assignment, so
     * the previous encoding is kept and the exception reaches the caller.
     */
    public void setEncoding(String enc) throws Exception {
    	Debug.write("Setting encoding to "+enc, Debug.Trace);
        try {
			// Charset.forName throws for illegal, null or unsupported charset names
        	Charset cs = Charset.forName(enc);
        	if(cs != null)
        		clientEncoding = enc;
        } catch(Exception ex) {
        	throw ex;
        }
    }
    
    /**
     * Downloads the jar at the given path and registers a loader for it,
     * unless a loader for that path is already registered.
     * 
     * @param path The additional class path to load.
     */
    public void setAdditionalClassPath (String path) throws Exception {
    	path = normalizePath(path);
        // Paths are compared after normalization, so "lib\\a.jar" and "lib/a.jar" count as the
        // same entry.
        if (jarLoaders.get(path) != null) {
        	return;
        }
        try {
    		String actualPath = FileDownload.download(path);
    		JarLoader loader = new JarLoader(actualPath);
    		jarLoaders.put(path, loader);
    	} catch (MalformedURLException e) {
            System.out.println("Invalid Jar file name: " + path);
    		throw e;
    	}
    }
    
    /**
     * Turns backslashes into slashes and, for paths without a file, http, https or ftp scheme,
     * collapses "//" to "/". For example, "C:\\lib\\\\a.jar" becomes "C:/lib/a.jar". replaceAll
     * makes a single pass, so "///" becomes "//".
     */
    private String normalizePath(String path) {
    	String normalizedPath = path.replace('\\', '/');
        if (!path.startsWith("file:") && !path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("ftp:")) {
        	normalizedPath = normalizedPath.replaceAll("//", "/");
        }
    	return normalizedPath;
    }

    public void resetDynamicJars() throws Exception {
    	jarLoaders.clear();
    }
    
    public void reloadJar(String path) throws Exception {
    	path = normalizePath(path);
    	jarLoaders.remove(path);
    	setAdditionalClassPath(path);
    }
    
    /**
     * Loaders are visited in HashMap iteration order, so if several jars contain the same class,
     * which one wins is not defined. The method returns null when no loader finds the class.
     */
    public Class findClass(String className) {
    	Collection coll = jarLoaders.values();
    	for (Iterator iter = coll.iterator(); iter.hasNext();) {
    		JarLoader ldr = (JarLoader)iter.next();
    		Class cls = ldr.findClassByName(className);
    		if (cls != null) {
    			return cls;
    		}
    	}
    	return null;
    }
    
    
    public void setAlwaysUseJavaObjects( boolean use ) throws Exception {
    	alwaysUseJavaObjects = use;
    }

    public boolean isAlwaysUseJavaObjects(){
    	return alwaysUseJavaObjects;
    }
    
    private boolean alwaysUseJavaObjects = false;
    
    
}
