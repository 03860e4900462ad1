/*
 * Runs one client request on a worker thread: parses it against its session context, turns
 * ProxyObject references in the target and arguments into real objects, calls Invoker.Invoke and
 * sends the result through a writer made from the request's reader. Any exception becomes an
 * InvokerExceptionProxy result, so a failed call is still answered.
 */
package com.weldevex.javamw;

import java.util.Enumeration;
import java.util.Hashtable;

public class WorkRequest implements Command
{
    private ClientRequest req;
    private SessionContext context;
    private Connector connector;

    public WorkRequest(ClientRequest r, SessionContext ctx, Connector c)
    {
        req = r;
        context = ctx;
        connector = c;
    }

    private Object resolveObject(Object obj)
    {
        if (obj == null) return obj;
        if (obj instanceof ProxyObject)
        {
            return context.resolveObject(((ProxyObject)obj).id);
        }
        else if (obj.getClass().isArray())
        {
            return resolveObjectArray((Object[])obj);
        }
        else if (obj instanceof Hashtable)
        {            
            // Hashtable values are replaced in place while keys stay as they are; nested arrays
            // and tables are resolved recursively.
            Hashtable ht = (Hashtable) obj;
            Object value, key;
            
            Enumeration e = ht.keys();
            while (e.hasMoreElements())
            {
                key = e.nextElement();
                value = ht.get(key);
                
                ht.put(key, resolveObject(value));
            }
        }
    
        return obj;
    }

    private Object[] resolveObjectArray(Object[] arr)
    {
        // Resolves elements in place, so the caller's array itself is changed and returned.
        for (int i=0; i<arr.length; i++)
            arr[i] = resolveObject(arr[i]);
        return arr;
    }

    public void execute()
    {
        Object result;
        try
        {
            req.parseData(context);

            Debug.write("Executing: " + req, Debug.Trace);
            result = Invoker.Invoke(context.resolveObject(req.object()), 
                                    req.method(), 
                                    resolveObjectArray(req.args()), 
                                    context);
        }
        catch(Exception e) {
            result = new InvokerExceptionProxy(e);
        }

        ClientResponse resp = new ClientResponse(req.reader().createWriter(), context);
        resp.setResponse(result);
        connector.sendResponse(resp);
    }
}
