package com.weldevex.javamw;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownload
{
    /**
     * Returns a local path as it is; a file:, http:, https: or ftp: URL is copied into the
     * temp folder under its last name, and that file's path is returned.
     */
    public static String download(String path) throws Exception
    {
        // Anything without one of these scheme prefixes is taken as a local path and returned
        // untouched.
        if (!path.startsWith("file:") && !path.startsWith("http:") && !path.startsWith("https:") && !path.startsWith("ftp:"))
        {
            return path;
        }
        // Named by the text after the last '/', so ".../lib/a.jar" becomes a.jar there. A file of
        // that name already present is replaced.
        File target = new File(System.getProperty("java.io.tmpdir"), path.substring(path.lastIndexOf('/') + 1));
        InputStream in = new URL(path).openStream();
        try
        {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            // Closed even when the copy fails.
            in.close();
        }
        return target.getPath();
    }
}
