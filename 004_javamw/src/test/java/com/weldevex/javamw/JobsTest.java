/*
 * Runs the shared wire-protocol jobs against part 004's server.
 */
package com.weldevex.javamw;

import com.weldevex.javamw.testsupport.JobTests;

public class JobsTest extends JobTests {

	public JobsTest() {
		super("004");
	}

}
