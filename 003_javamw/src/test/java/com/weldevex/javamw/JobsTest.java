/*
 * Runs the JobTests built with "003" and checks that the log lists the class path entry
 * /nonexistent/x.jar and reports that it does not exist.
 */
package com.weldevex.javamw;

import static org.junit.Assert.assertTrue;

import com.weldevex.javamw.testsupport.JobTests;
import org.junit.Test;

public class JobsTest extends JobTests
{
    public JobsTest()
    {
        super("003");
    }

    @Test
    public void j11LogsTheClassPathEntriesAtStart() throws Exception
    {
        assertTrue(logText().contains("CLASSPATH sanity:/nonexistent/x.jar"));
        assertTrue(logText().contains("/nonexistent/x.jar...DOES NOT EXIST"));
    }
}
