/*
 * Keeps a set of extra jar files, each wrapped in a DynamicJarLoader and keyed by a normalized
 * path, together with a few settings: case handling, a charset name checked against the runtime,
 * and a Java-objects flag. setAdditionalClassPath normalizes the path and has ResourceLocator turn
 * URLs into local temporary copies. It stores one loader per distinct path, and reloadJar drops
 * and re-adds an entry to force a fresh resolve. findClass asks the stored loaders for a class
 * name and returns the first hit.
 */
package com.weldevex.javamw;

import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

public class JarClassPath {

    private boolean ignoreCase = false;
    private String encoding="UTF-8";
    /**
     * Maps each normalized jar path to its loader; being a HashMap, it gives findClass no fixed
     * order over the loaders.
     */
    HashMap dynamicJars = new HashMap();
    private boolean alwaysUseJavaObjects=false;

	public static boolean singleIteration = false;

    public void setIgnoreCase(boolean ic) {
        ignoreCase = ic;
    }

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String enc) throws Exception {
        Logger.log("Setting encoding to "+enc, Logger.LEVEL_DEBUG);
        // Charset.forName throws for an illegal, unsupported or null name rather than returning
        // null, so the encoding changes only for a name the runtime knows, and the exception
        // reaches the caller unchanged.
        try {
            if (Charset.forName(enc)!=null)
                encoding = enc;
        } catch(Exception e) {
            throw e;
        }
    }

    public void setAdditionalClassPath(String jar) throws Exception {
        jar=normalizePath(jar);
        // A path that is already registered is left alone, so repeated calls neither download nor
        // load it again; reloadJar is the way to replace it.
        if(dynamicJars.get(jar) == null) {
            try {
                String path = ResourceLocator.resolve(jar);
                DynamicJarLoader t = new DynamicJarLoader(path);

                // The entry is stored only after resolving and loading both succeed, so any
                // exception leaves no entry for this path.
                dynamicJars.put(jar, t);
            } catch(MalformedURLException e) {
                System.out.println("Invalid Jar file name: "+jar);
                throw e;
            }
        }
    }

    /**
     * Makes equivalent spellings share one map key: backslashes become slashes, and outside the
     * four URL schemes each "//" collapses, so C:\libs\\a.jar becomes C:/libs/a.jar.
     */
    private String normalizePath(String jar) {
        String j = jar.replace('\\', '/');
        if(jar.startsWith("file:") || jar.startsWith("http:") || jar.startsWith("https:") ||
                jar.startsWith("ftp:")) {
            return j;
        } else {
            // convert // to / for everything but file, http, https and ftp URLs
            return j.replaceAll("//", "/");
        }
    }

    public void resetDynamicJars() throws Exception {
        dynamicJars.clear();
    }

    public void reloadJar(String jar) throws Exception {
        jar=normalizePath(jar);
        // Removing the entry first defeats the already-present check, so the jar is resolved again
        // under the same key, and a URL is downloaded again.
        dynamicJars.remove(jar);
        setAdditionalClassPath(jar);
    }

    /**
     * Returns the first non-null class from the loaders, or null when none has it or no jar is
     * registered.
     */
    public Class findClass(String cls) {
		boolean singleIteration = JarClassPath.singleIteration;
        Iterator iter = this.dynamicJars.values().iterator();

        while(iter.hasNext()) {
            DynamicJarLoader o = (DynamicJarLoader)iter.next();
            Class c = o.findJarClass(cls);

            if(c!=null) {
                return c;
            }

            if (singleIteration) {break;}
        }

        return null;
    }

    public void setAlwaysUseJavaObjects(boolean b) throws Exception {
        alwaysUseJavaObjects=b;
    }

    public boolean getAlwaysUseJavaObjects() {
        return alwaysUseJavaObjects;
    }
}
