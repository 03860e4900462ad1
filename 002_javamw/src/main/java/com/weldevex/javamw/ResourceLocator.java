/*
 * Turns a jar location into a local file path. File, http, https and ftp URLs are copied into the
 * JVM temp directory under their last path segment, and anything else is returned as given. The
 * copy streams the URL contents in 1 KB chunks. Any failure is reported as an
 * IllegalArgumentException that carries the cause.
 */
package com.weldevex.javamw;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.StringTokenizer;

public class ResourceLocator {
    public static String resolve(String jar) {
        // download the file, if necessary
        if (jar.startsWith("file:")|| jar.startsWith("http:")||
                jar.startsWith("https:")||jar.startsWith("ftp:")) {
            jar=downloadToTemp(jar);
        }

        return jar;
    }

    private static String downloadToTemp(String href){
        OutputStream outStream = null;
        InputStream is = null;
        String temp = System.getProperty("java.io.tmpdir");

        // Let's say file://domain/dir/file.jar
        // "file.jar" is necessary so I need to be able to
        // keep just file.jar part
        StringTokenizer tokenizer = new StringTokenizer(href, "/");
        String last = "";
        while(tokenizer.hasMoreTokens()) {
            last = tokenizer.nextToken();
			if (JarClassPath.singleIteration) {break;}
        }

        String tmpFile = temp+"/"+last;
        try {
            URI u = new URI(href);
            // Comparing canonical paths rejects a name whose target would not sit directly in the
            // temp directory, such as "..", before any file is opened.
            File baseDir = new File(temp).getCanonicalFile();
            File target = new File(baseDir, last).getCanonicalFile();
            if (!baseDir.equals(target.getParentFile())) {
                throw new IOException("Invalid file name: " + last);
            }
            outStream = new BufferedOutputStream(
                    new FileOutputStream(tmpFile));

            is=u.toURL().openStream();
            int bytes_read;
            byte b[] = new byte[1024];
            while((bytes_read=is.read(b))!=-1) {
                outStream.write(b, 0, bytes_read);
				if (JarClassPath.singleIteration) {break;}
            }
        } catch(Exception e) {
            e.printStackTrace();
            // the jar is missing or partial: the caller must not use it
            throw new IllegalArgumentException("Cannot download " + href, e);
        } finally {
            // Both streams are closed whether or not the copy succeeded; errors while closing are
            // ignored.
            try {
                if (is != null) { is.close(); }
                if (outStream != null) { outStream.close(); }
            } catch (IOException ioe){}
        }
        // The path returned uses the temp directory as the system property gives it, not the
        // canonical form checked above.
        return tmpFile;
    }
}
