package com.weldevex.javamw;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs one call in its connection's session and queues the reply on that connection.
 */
public class CallCommand implements Command
{
	private final Call call;
	private final ObjectRegistry registry;
	private final Connector connector;

	public CallCommand(final Call call, final ObjectRegistry registry, final Connector connector)
	{
		this.call = call;
		this.registry = registry;
		this.connector = connector;
	}

	// replaces object references by the session's objects, inside arrays and hashes too
	private Object resolve(final Object arg)
	{
		if (arg instanceof ObjectRef)
			return registry.getObject(((ObjectRef)arg).id);
		if (arg instanceof Object[])
		{
			Object[] array = (Object[])arg;
			for (int i = 0; i < array.length; i++)
				array[i] = resolve(array[i]);
		}
		else if (arg instanceof Hashtable)
		{
			Hashtable ht = (Hashtable)arg;
			// Putting a new value under an existing key leaves the key set unchanged while it is
			// being enumerated.
			for (Enumeration keys = ht.keys(); keys.hasMoreElements();)
			{
				Object key = keys.nextElement();
				ht.put(key, resolve(ht.get(key)));
			}
		}
		return arg;
	}

	/**
	 * Any Exception from parsing or the call becomes an ExceptionHolder reply, so a failed call is
	 * still answered.
	 */
	public void execute()
	{
		Object result;
		try
		{
			// parse first: it fills the call's id, name and arguments in the session's encoding
			call.parse(registry);
			Logger.log("Executing: " + call, Logger.LEVEL_DEBUG);
			// The object id is resolved in this session, where id 0 is the dispatcher itself.
			result = Dispatcher.Invoke(registry.getObject(call.getObjectId()), call.getMethodName(),
					(Object[])resolve(call.getArgs()), registry);
		}
		catch (Exception e)
		{
			result = new ExceptionHolder(e);
		}
		// The reply goes out on this call's own channel and is queued on the connector rather than
		// written from the worker thread.
		ResponseWriter writer = new ResponseWriter(call.getChannel().createTransport(), registry);
		writer.write(result);
		connector.queueResponse(writer);
	}
}
