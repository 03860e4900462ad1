/*
 * Carries any object; Connector and RpcCall attach the failed connection's channel.
 */
package com.weldevex.javamw;

public class PayloadException extends Exception {
	private Object payload;
	
	public PayloadException(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}
}
