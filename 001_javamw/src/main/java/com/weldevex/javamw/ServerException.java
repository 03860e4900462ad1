/*
 * A checked exception type with an optional message and no extra state.
 */
package com.weldevex.javamw;

public class ServerException extends Exception {
	public ServerException() {
		super();
	}

	public ServerException(String message) {
		super(message);
	}
}
