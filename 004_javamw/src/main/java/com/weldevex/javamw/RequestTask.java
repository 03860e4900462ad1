package com.weldevex.javamw;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs one request in its channel's session and schedules the response on that channel
 */
public class RequestTask implements Task {

	private Connection connection;
	private ServiceRequest request;
	private ObjectRegistry registry;

	public RequestTask(Connection connection, ServiceRequest request, ObjectRegistry registry) {
		this.connection = connection;
		this.request = request;
		this.registry = registry;
	}

	/**
	 * Replaces object references by the session's objects, inside arrays and hashes too
	 */
	private Object resolve(Object arg) {
		// An id with no entry resolves to null.
		if (arg instanceof ContextRef) {
			return this.registry.getObject(((ContextRef) arg).id);
		}
		// Arrays and Hashtables are changed in place, so the request's own arguments hold the
		// resolved objects afterwards.
		if (arg instanceof Object[]) {
			Object[] array = (Object[]) arg;
			for (int i = 0; i < array.length; i++) {
				array[i] = resolve(array[i]);
			}
		} else if (arg instanceof Hashtable) {
			Hashtable h = (Hashtable) arg;
			for (Enumeration keys = h.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				// Replacing the value of an existing key adds no key, so the enumeration goes on
				// over the same keys.
				h.put(key, resolve(h.get(key)));
			}
		}
		return arg;
	}

	public void execute() {
		Object result;
		try {
			/* decode first: it fills id, name and arguments in the session's encoding */
			this.request.decode(this.registry);
			Log.log("Executing: " + this.request, Log.LEVEL_DEBUG);
			result = Invoker.Invoke(this.registry.getObject(this.request.getObjectId()), this.request.getCommandName(),
					(Object[]) resolve(this.request.getArguments()), this.registry);
		} catch (Exception e) {
			// Any failure, including one in decode, becomes an ErrorResult, so a response is
			// always written.
			result = new ErrorResult(e);
		}
		// The reply goes out through the writer of the channel the request came in on, with this
		// session's settings.
		ServiceResponse response = new ServiceResponse(this.request.getInput().createWriter(), this.registry);
		response.encode(result);
		this.connection.scheduleWrite(response);
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
