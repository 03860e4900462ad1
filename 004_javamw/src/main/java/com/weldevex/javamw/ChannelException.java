package com.weldevex.javamw;

/**
 * Exception class used to propagate an io error along with a payload.
 * The payload object is used to identify the broken communication channel.
 */ 
public class ChannelException extends Exception {

	private static final long	serialVersionUID	= 8667333972612353525L;
	private Object payload;
	
	/**
	 * The payload is the channel that failed; JavaServer passes it to the pool's release so that
	 * channel's state can be dropped.
	 */
	public ChannelException(Object payload) {
		this.payload = payload;
	}
	
	public Object getPayload() {
		return this.payload;
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
