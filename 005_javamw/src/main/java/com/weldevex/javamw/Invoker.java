/*
 * Turns named calls into Java reflection: Invoke, GetField, SetField and CreateObject each gather
 * candidate methods, fields or constructors by name and argument count, then hand them to select,
 * which scores them through the shared converter. coerce then converts the arguments to the chosen
 * parameter types before the call, so setConverter must run before any of these. Invoke records
 * the caller's InvokeContext under the thread's name, and CreateObject reads it back to resolve
 * classes that Class.forName cannot find. When the target object is a Class, lookups search both
 * java.lang.Class and the class it names, which is how static members are reached.
 */
package com.weldevex.javamw;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the actual bridge between Java and Java-Zend.
 */

public class Invoker
{
    /**
     * Shared by scoring, coercion and field assignment; stays null until setConverter is called.
     */
    protected static TypeConverter converter;
	
	/**
	 * Incremented under the Invoker.class lock in Invoke but read by getRequests without it.
	 */
	private static int requestCount = 0;

    public static void setConverter(TypeConverter newConverter)
    {
        converter = newConverter;
    }

	/**
	 * Calculates a matching score for a method.
     */
    private static int getMatchingScore(Object[] args, Class[] types)
    {
		// Gives Integer.MAX_VALUE on a count mismatch, NO_CONVERSION if any argument cannot
		// convert, and otherwise the sum of the penalties: penalties 2 and 3 give 5, and lower
		// means a better fit.
		int numParams = args.length;
		int score = 0;

		if (numParams != types.length)
		{
            return Integer.MAX_VALUE;
        }

		for (int i = 0; i < numParams; i++)
		{
			int penalty = converter.convertPenalty(args[i], types[i]);

			if (penalty == TypeConverter.NO_CONVERSION)
			{
                return TypeConverter.NO_CONVERSION;
            }

			score += penalty;
		}

		return score;
	}

	/**
	 * Selects the best matching method or constructor for the given arguments
     */
	static Object select(Vector methods, Object[] args)
	{	if (methods.isEmpty())
		{  return null;	/* There was no match */
		}

		// A lone candidate is returned without scoring, so whether its arguments convert is first
		// checked in coerce.
		if (methods.size() == 1)
		{	return methods.firstElement();	/* ie: exactly 1 match */
		}

		/*
		**	More than one match: select preferable method match
		*/
		Object bestMatch = null;
		int bestScore = Integer.MAX_VALUE;
        // Collects candidates whose parameter count differs; Invoke and CreateObject already
        // filter by count, so for them this stays empty.
        ArrayList remList = new ArrayList();

        for (Enumeration e = methods.elements(); e.hasMoreElements();) {
			Object element = e.nextElement();
			Class[] params;

			if (element instanceof Method)
			{
				params = ((Method)element).getParameterTypes();
			}
			else
			{
				params = ((Constructor)element).getParameterTypes();
			}

			int numParams = params.length;

			if (numParams != args.length)
			{
                remList.add(element);
                continue;
            }

			// A no-argument candidate needs no scoring and wins at once.
			if (numParams == 0)
			{	return element;
			}

			int score = getMatchingScore(args, params);

			// An unconvertible candidate is skipped here but stays in the vector, so it can still
			// be returned by the single-survivor check below.
			if (score == TypeConverter.NO_CONVERSION)
			{
                continue;
            }

			// Strict comparison keeps the earliest candidate on a tie; a score of 0 ends the
			// search at once.
			if (score < bestScore)
			{
				if (score == 0)
				{	return element;
				}

				bestScore = score;
				bestMatch = element;
			}
		}

        // This changes the caller's vector.
        methods.removeAll(remList);

		if (methods.isEmpty())
		{
            return null;	// No match
        }

		if (methods.size() == 1)
		{	return methods.firstElement();	// ie: exactly 1 match
		}

		// Stays null when every candidate scored NO_CONVERSION; example: scores 4, NO_CONVERSION
		// and 2 return the third candidate.
		return bestMatch;
	}

    /**
     * Coerces an array of arguments into types
     */
    static Object[] coerce(Class[] parms, Object[] args) throws ConversionException
    {
	    if (args.length != parms.length)
	    {
	        throw new ConversionException("Incorrect number of arguments");
        }

		int len = args.length;
		// Builds a new array of converted values; a conversion failure propagates from the
		// converter.
		Object[] ret = new Object[len];

		for (int i = 0; i < len; i++)
		{
			ret[i] = converter.convert(args[i], parms[i]);
		}

		return ret;
    }

    /**
     * Gets the first public class in the hierarchy
     */
    private static Class getPublic(Class cls)
    {
    	// Climbs until it reaches a public type, so members are looked up through a public class
    	// or interface.
    	while (!Modifier.isPublic(cls.getModifiers()))
    	{
    	    Class[] interfaces = cls.getInterfaces();
    	    cls = cls.getSuperclass();
    		int i = interfaces.length;

    		// Scans from the last interface to the first, so the lowest-indexed public interface
    		// replaces the superclass.
    		while (i-- > 0)
    		   if (Modifier.isPublic(interfaces[i].getModifiers()))
    		      cls = interfaces[i];
    	}

        return cls;
    }

    private static boolean equals(String str, String match, boolean ignoreCase)
    {
        return ignoreCase ? str.equalsIgnoreCase(match) : str.equals(match);
    }

	public static Object Invoke(Object object, String method, Object[] args, InvokeContext ctx) throws Exception
	{Method[] methods;
	 Vector matches = new Vector();
	 Method m;
     boolean ignoreCase = ctx.getIgnoreCase();

	 Debug.write("searching for method: "+method+" with "+args.length+" arguments in class: "+(object == null ? "null" : object.getClass().getName()), Debug.Trace);
     // Keyed by thread name; CreateObject on the same thread reads it to resolve classes.
     ContextManager.addThreadContext(Thread.currentThread().getName(), ctx); // register the context for the current thread
	 // Counted before the null check, so rejected calls are counted too.
	 synchronized(Invoker.class) {
		 requestCount++;
	 }

	 // check input data
	 if (object == null)
	 {throw new NullPointerException("Invoker called with null argument");
	 }

	 Class jclass = object.getClass();

	 // First pass searches the object's own class; for a Class object a second pass searches the
	 // named class, and the loop ends once jclass is the object itself.
	 while (true)
	 {
         Class publicClass = getPublic(jclass);

		 methods = publicClass.getMethods();

		 for (int i = 0; i < methods.length; i++)
		 {
             if (equals(methods[i].getName(), method, ignoreCase))
             {
                if (methods[i].getParameterTypes().length == args.length)
                {
                   matches.addElement(methods[i]);
                }
			 }
		 }

		// For a static call, also search the class itself
		if (!(object instanceof Class) || jclass == object)
		{
			break;
		}
		jclass = (Class)object;
	 }

	 // Overloads found in both passes compete in the same scoring.
	 m = (Method)select(matches, args);

	 if (m == null)
	 {	// throw function or method not found exception
		Debug.write("No matching selection could be found", Debug.Trace);
		throw new NoSuchMethodException(method);
	 }

	 Debug.write("Match was found", Debug.Trace);

	 // Converts to the chosen method's exact parameter types; an unconvertible lone candidate
	 // fails here.
	 Object newArgs[] = coerce(m.getParameterTypes(), args);
	 Object ret = null;

     try
     {
	 	Debug.write("Invoking matched function...", Debug.Trace);
	 	ret = m.invoke(object, newArgs);
     }
     catch(InvocationTargetException e)
     {
	 	Debug.write("Invoke of target method failed, cause: " + e.getCause().toString(), Debug.Errors);

        // an Error goes back named in an Exception's message
        throw (e.getCause() instanceof Exception) ? (Exception)e.getCause() : new Exception(e.getCause());
     }

	 return ret;
	}

	public static String GetClassName(Object object, boolean parent)
	{	try {
			Class cl;

			// A Class argument names itself, so GetClassName(String.class, true) gives
			// "java.lang.Object".
			if (object instanceof Class)
			{
				cl = (Class)object;	// Static call
			}
			else
			{
				cl = object.getClass();
			}

			if (parent)
			{
				cl = cl.getSuperclass();
			}

			return cl.getName();
		}
		catch (Exception e)
		{
            // Also returned for a null object or a type without a superclass, since both throw
            // inside the try.
            return "*Unable to get class name*";
        }
	}

	public static Object CloneObject(Object object) throws Exception
	{
		if (object instanceof Cloneable)
		{
			Class cl = object.getClass();
			// getMethod finds only public methods, so the class must declare a public clone or
			// NoSuchMethodException propagates.
			Method cln = cl.getMethod("clone", (Class[])null);

			return cln.invoke(object, (Object[])null);
		}
		else
		{throw new CloneNotSupportedException("Cannot clone this object - it does not implement Cloneable");
		}
	}

	private static Field findField(Object object, String name, boolean ignoreCase)
	{
		Class jclass = object.getClass();

		while (true)
		{
            Class publicClass = getPublic(jclass); // jclass itself stays, for the test below

			// Fields
			Field[] jfields = publicClass.getFields();
			// Only public fields are searched; the first name match wins.
			for (int i = 0; i < jfields.length; i++)
			{
				if (equals(jfields[i].getName(), name, ignoreCase))
				{
					return jfields[i];
				}
			}

			if (!(object instanceof Class) || jclass == object)
			{
				return null;
			}
			jclass = (Class)object;
		}
	}

	private static Method findAccessor(Object object, String name, boolean findSetter, boolean ignoreCase)
        throws IntrospectionException
	{
		Class jclass = object.getClass();

        BeanInfo beanInfo;
        PropertyDescriptor props[];
        while (true)
        {
            Class publicClass = getPublic(jclass); // jclass itself stays, for the test below

            // Bean properties of the public type, where a property comes from get/is/set method
            // naming.
            beanInfo = Introspector.getBeanInfo(publicClass);
            props = beanInfo.getPropertyDescriptors();

            for (int i = 0; i < props.length; i++ )
            {
                // The first property whose name matches ends the search, even if it lacks the
                // wanted accessor, and then null is returned.
                if (equals(props[i].getName(), name, ignoreCase))
                {
                    if (findSetter)
                    {
                        return props[i].getWriteMethod();
                    }
                    else
                    {
                        return props[i].getReadMethod();
                    }
                }
            }

			if (!(object instanceof Class) || jclass == object)
			{
				return null;
			}
			jclass = (Class)object;
		}
	}

	/**
	 * Gets the value of a property or a field.
     * If just_check is set to true, then this function does not really
     * perform a get statement, but only checks if a get is possible.
	 */
	public static Object GetField(Object object, String name, boolean just_check, InvokeContext ctx)
        throws Exception
	{
	    boolean ignoreCase = ctx.getIgnoreCase();

		// Tries a bean getter, then a public field, then a call to get plus the capitalised name,
		// so "size" becomes getSize.
		Method getter = findAccessor(object, name, false, ignoreCase);

		if (getter != null)
        {
            // Only reports that a read is possible; nothing is invoked.
            if (just_check)
            {
                return new Boolean(true);
            }

            return getter.invoke(object);
        }

		// Fields
		Field f = findField(object, name, ignoreCase);

		if (f != null)
        {
            if (just_check)
            {
                return new Boolean(true);
            }

            return f.get(object);
        }
        else if (just_check)
        {
            // A missing getter and field reports null here instead of trying the get method.
            return null;
        }

		//
		//	Finally, try a get() operation & fail.
		//
        return Invoke(object, "get"+name.substring(0, 1).toUpperCase().concat(name.substring(1)), new Object[0], ctx);
	}

	public static void SetField(Object object, String name, Object data, InvokeContext ctx)
        throws Exception
	{
        boolean ignoreCase = ctx.getIgnoreCase();

		Method setter = findAccessor(object, name, true, ignoreCase);

		if (setter != null)
        {
            // The single value is coerced to the setter's one parameter type.
            Object[] args = coerce(setter.getParameterTypes(), new Object[] { data });

            setter.invoke(object, args);
            return;
        }

		Field f = findField(object, name, ignoreCase);

		if (f != null)
		{
			// Converted to the field's declared type before assignment.
			f.set(object, converter.convert(data, f.getType()));
			return;
		}

		//
		// And finally, try to invoke set<field_name>...
		//
        Invoke(object, "set"+name.substring(0, 1).toUpperCase().concat(name.substring(1)), new Object[] { data }, ctx);
	}

	/*
	**	
	**	Object creation
	**
	*/
	public static Object CreateObject(String name, Object[] args) throws Exception
	{Constructor[] cons;
	 Vector matches = new Vector();
	 Class objclass;
	 Constructor con;
	 Object[] newArgs;

	 // On failure the thread's context gets a second try; the original exception is rethrown if no
	 // context exists or it finds nothing.
	 try {objclass = Class.forName(name);}
	 catch (Exception e)
	 {
	    InvokeContext ictx = ContextManager.getThreadContext(Thread.currentThread().getName());

	    if (ictx == null)
        {
            throw e;
        }

        objclass = ictx.findClass(name);

        if (objclass == null)
        {
            throw e;
        }
	 }

	 // Only public constructors are candidates.
	 cons = objclass.getConstructors();

	 // check all public constructors for number of arguments matches
	 for (int i = 0; i < cons.length; i++)
     {
         if (cons[i].getParameterTypes().length == args.length)
         {
            matches.addElement(cons[i]);
         }
	 }

	 con = (Constructor)select(matches, args);

	 // A zero-argument request only gets here when no public no-argument constructor exists.
	 if (con == null)
	 {	if (args.length > 0)
		 {  throw new InstantiationException("No matching constructor found");
		 }

		// The Class object becomes the target for later static calls through Invoke and GetField.
		return objclass;	// The class itself!
	 }

	 newArgs = coerce(con.getParameterTypes(), args);
     return con.newInstance(newArgs);
	}

	public static int getRequests()
	{	return requestCount;	}

	/**
	 * Reads the Connector that JavaServer.main creates; its count leaves out the listening socket.
	 */
	public static int getConnections()
	{	return JavaServer.getConnections();	}
}
