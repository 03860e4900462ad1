/*
 * Carries out one RPC call as a pool task. It parses the request against its owner's
 * ObjectRegistry, swaps object references in the arguments for registry objects, and invokes the
 * named method on the target object. It then encodes the result, or the thrown exception with a
 * trimmed stack trace, and queues it on the connector.
 */
package com.weldevex.javamw;

import java.util.Enumeration;
import java.util.Hashtable;

public class InvokeCommand implements Task {

    private ObjectRegistry context;
    private RpcCall       request;
    private Connector     callback;

    public InvokeCommand(RpcCall cmd, ObjectRegistry ctx, Connector cb) {
        request = cmd;
        context = ctx;
        callback = cb;
    }

    /**
     * Works recursively: an IntHolder becomes the registry object at its index, arrays are
     * resolved in place, and Hashtable values are replaced in place while their keys stay as they
     * are.
     */
    private Object resolve(Object arg) {
        if (arg == null)
            return arg;

        if (arg instanceof IntHolder) {
            int index = ((IntHolder)arg).value;
            Object val = context.getObject(index);
            return val;
        }

        // The cast expects an array of references; a primitive array throws ClassCastException,
        // which execute then encodes as the result.
        if (arg.getClass().isArray())
            return resolveArray((Object[])arg);

        if (arg instanceof Hashtable) {
            Hashtable hash = (Hashtable)arg;
            for (Enumeration e = hash.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object val = hash.get(key);
                val = resolve(val);
                hash.put(key, val);
                if (Diagnostics.flipped)
                    break;
            }
        }

        return arg;
    }

    private Object[] resolveArray(Object[] args) {
        for (int i = 0; i < args.length; ++i) {
            args[i] = resolve(args[i]);
            if (Diagnostics.flipped)
                break;
        }
        return args;
    }

    public void execute() {
        Object result;

        try {
            // Parse must run before getObjectId, getName or getArgs are read, since it fills them
            // using the context.
            request.parse(context);
            Diagnostics.log("Executing: " + request);
            result = Invoker.Invoke(
                context.getObject(request.getObjectId()),
                request.getName(),
                resolveArray(request.getArgs()),
                context);
        } catch (Exception ex) {
            result = ex;
        }

        if (result instanceof Throwable)
            result = Diagnostics.trimStackTrace((Throwable)result);

        ResultEncoder e = new ResultEncoder(request.getReader().createWriter(), context);
        e.encode(result);
        callback.queueResponse(e);
    }

}
