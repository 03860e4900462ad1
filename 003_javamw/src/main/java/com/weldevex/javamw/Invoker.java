package com.weldevex.javamw;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The com.weldevex.javamw.Invoker class provides functionality
 * to dynamically decide what method and constructor in
 * a java class need to be executed given the arguments
 * and invokes them appropriately.
 * 
 * Every request to invoke a method on a given java object
 * is funneled through this class.
 */
public class Invoker
{
    /**
     * A type converter class, which follows the interface
     * TypeConverter.
     */
    protected static TypeConverter converter;
    /** number of requests this server has handled */
    private static int requestCount = 0;

    /**
     * Sets a given converter class as the conversion class.
     * 
     * @param t
     *            implements conversion among different java datatypes
     */
    public static void setConverter(TypeConverter t)
    {
        converter = t;
    }

    /**
     * This method's functionality is highly related to promotion
     * capabilities of each data type.
     * 
     * @param args
     *            the arguments we search methods/constructors for
     * @param types
     *            the parameter types of a candidate method/constructor
     * @returns the number of promotions required for this parameter match. (-1
     *          if parameters do not match at all)
     */
    private static int getMatchingScore(Object[] args, Class[] types)
    {
        int numParams = args.length;
        int score = 0;

        // check for impossible matches
        if (numParams != types.length)
            return Integer.MAX_VALUE;

        // find the parameter penalties for this method.
        // by calling method for each parameter
        for (int i = 0; i < numParams; i++)
        {
            // One NO_CONVERSION argument rules out the whole candidate. Otherwise penalties add
            // up: if the converter reports INT_TO_LONG_PENALTY and INT_TO_DOUBLE_PENALTY, an int
            // passed to (long, double) scores 2 + 6 = 8.
            int pen = converter.convertPenalty(args[i], types[i]);
            if (pen == TypeConverter.NO_CONVERSION)
                return TypeConverter.NO_CONVERSION;
            score += pen;
        }

        // return the total parameter penalties for this method.
        return score;
    }

    /**
     * This method convert from a vector of multiple choice java invoke
     * candidates to one, exactly matched Method or Constructor (through
     * coercion).
     * 
     * @param methods -
     *            a vector of methods that could be considered as possible
     *            candidate
     * @param args -
     *            the arguments we search methods/constructors for
     * @return the single matched choice for calling the correct method
     */
    static Object select(Vector methods, Object[] args)
    {
        // Returns a Method or Constructor, or null when there is no candidate. A lone candidate is
        // returned without being scored, so its arguments are checked only later, by coerce.
        if (methods.isEmpty())
        {
            return null;
        }

        if (methods.size() == 1)
        {
            return methods.firstElement();
        }

        // Any finite total replaces the Integer.MAX_VALUE start. The comparison is strict, so on a
        // tie the earlier candidate is kept.
        Object bestMatch = null;
        int bestScore = Integer.MAX_VALUE;
        ArrayList<Object> remList = new ArrayList<Object>();

        Enumeration e = methods.elements();

        while (e.hasMoreElements())
        {
            Object element = e.nextElement();
            Class[] params;
            if (element instanceof Method)
            {
                params = ((Method) element).getParameterTypes();
            }
            else
            {
                params = ((Constructor) element).getParameterTypes();
            }
            int numParams = params.length;

            // check for impossible matches
            if (numParams != args.length)
            {
                // Arity mismatches are collected here and removed from the caller's Vector after
                // the loop, so the Vector passed in is changed.
                remList.add(element);
                continue;
            }

            if (numParams == 0)
            {
                // we consider this to be the perfect fit.
                return element;
            }

            // find the parameter penalties for this function.
            int score = getMatchingScore(args, params);
            // A candidate needing an impossible conversion is skipped here, but it stays in the
            // Vector.
            if (score == TypeConverter.NO_CONVERSION)
            {
                continue;
            }

            if (score < bestScore)
            {
                // mark the first perfect match as the best.
                if (score == 0)
                {
                    return element;
                }
                bestMatch = element;
                bestScore = score;
                continue;
            }
        }
        // Only arity mismatches are removed. A single survivor is returned below no matter what it
        // scored.
        methods.removeAll(remList);
        if (methods.isEmpty())
        {
            return null;
        }

        if (methods.size() == 1)
        {
            return methods.firstElement();
        }

        // return the best matched method, with the minimal promotions.
        return bestMatch;
    }

    /**
     * 
     * @param parms - valid parameter types.
     * @param args - user's arguments
     * @return Object[] of coerced arguments
     */
    static Object[] coerce(Class[] parms, Object[] args) throws ConversionException
    {
        // Each argument is converted to the parameter type at the same index. The first
        // ConversionException propagates, and no partial result is returned.
        if (args.length != parms.length)
            throw new ConversionException("Incorrect number of arguments");

        int len = args.length;
        Object[] ret = new Object[len];

        for (int i = 0; i < len; i++)
            ret[i] = converter.convert(args[i], parms[i]);

        return ret;
    }

    /**
     * This method returns the first reachable public type of argument
     * cls.
     * <p>
     * 
     * @param cls -
     *            the class which is started the search from
     * @return - the first public superclass or interface reachable from cls.
     */
    private static Class getPublic(Class cls)
    {
        // Walks up from a non-public type. The superclass is taken unless a directly declared
        // interface is public. The loop runs backwards, so the first public interface in
        // declaration order wins.
        while (!Modifier.isPublic(cls.getModifiers()))
        {
            Class[] interfaces = cls.getInterfaces();

            cls = cls.getSuperclass();

            for (int i = interfaces.length; i-- > 0;)
            {
                if (Modifier.isPublic(interfaces[i].getModifiers()))
                {
                    cls = interfaces[i];
                }
            }
        }

        return cls;
    }

    private static boolean equals(String str, String match, boolean ignoreCase)
    {
        return ignoreCase ? str.equalsIgnoreCase(match) : str.equals(match);
    }

    /**
     * The invoke method is the heart of java extension dynamic calling.
     * 
     * @param object
     *            an already instantiated java object
     * @param method
     *            a string that containing a valid name of a supposedly
     *            accessible in java object
     * @param args
     *            an array list containing run-time arguments
     * @return the results of calling to specific method in an object
     * @throws NoSuchMethodException
     *             when object has no such callable method
     */
    public static Object Invoke(Object object, String method, Object[] args, InvokeContext ctx) throws Exception
    {
        Vector<Object> matches = new Vector<Object>();
        Object result = null;
        boolean ignoreCase = ctx.getIgnoreCase();
        Debug.write("searching for method: " + method + " with "
                        + args.length + " arguments in class: "
                        + (object == null ? "null" : object.getClass().getName()), Debug.Trace);
        // The context is registered under this thread's name before anything can throw. That lets
        // CreateObject, when reached through this call, find it through ContextManager.
        ContextManager.addThreadContext(Thread.currentThread().getName(), ctx);

        // Incremented under the class lock. getRequests reads the counter without it.
        synchronized (Invoker.class)
        {
            requestCount++;
        }

        if (object == null)
        {
            throw new NullPointerException("Invoker called with null argument");
        }

        Class jclass = object.getClass();

        do
        {
            Class publicClass = getPublic(jclass);

            Method[] methods = publicClass.getMethods();

            for (int i = 0; i < methods.length; i++)
            {
                // Only name and arity filter here; parameter types are judged in select.
                if (equals(methods[i].getName(), method, ignoreCase) && 
                    methods[i].getParameterTypes().length == args.length)
                {
                    matches.addElement(methods[i]);
                }
            }

            // When object is a Class, the first pass searches java.lang.Class itself and the
            // second searches the represented class. Reflection ignores the target for static
            // methods, so both kinds are reachable.
            jclass = (object instanceof Class) && (jclass != object) ? (Class) object
                            : null;
        } while (jclass != null);

        // The cast holds because only Methods were added above.
        Method selected = (Method) select(matches, args);

        if (selected == null)
        {
            Debug.write("No matching selection could be found", Debug.Trace);
            throw new NoSuchMethodException(method);
        }

        Debug.write("Match was found", Debug.Trace);

        Object[] coercedArgs = coerce(selected.getParameterTypes(), args);

        try 
        {
            Debug.write("Invoking matched function...", Debug.Trace);
            // Only InvocationTargetException is handled here. Other reflective exceptions
            // propagate unchanged.
            result = selected.invoke(object, coercedArgs);
        }
        catch (InvocationTargetException e)
        {
            String env;

            Debug.write("Invoke of target method failed, cause: " + e.getCause().toString(), Debug.Errors);
            Debug.write("Function name: [" + method + "]", Debug.Errors);
            Debug.write("Object:" + object.toString(), Debug.Errors);
            Debug.write("Number of arguments:" + args.length, Debug.Errors);
            for (int i = 0; i < args.length; i++)
                Debug.write("Arg " + i + ": " + args[i], Debug.Errors);
        
            env = System.getenv("CLASSPATH");
            Debug.write("CLASSPATH sanity:" + env, Debug.Errors);
            
            // CLASSPATH is split on ':' only. An unset variable yields no entries.
            StringTokenizer tk = new StringTokenizer(env == null ? "" : env, ":");
            while (tk.hasMoreElements())
            {
                String token = tk.nextToken().toString();
                
                File fp = new File(token);
                boolean exists = fp.exists();
                long size = exists ? fp.length() : 0;
                
                Debug.write(token + "..." + (exists ? "EXIST" : "DOES NOT EXIST, ") + size + " BYTES" + ", Last modified: " + fp.lastModified(), Debug.Errors);
            }
            
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            try
            {
            Field f = ClassLoader.class.getDeclaredField("classes");
            f.setAccessible(true);
            
            Debug.write("--- BEGIN CLASS LIST ---", Debug.Errors);
            ArrayList classes = (ArrayList) f.get(cl);
            
            for (int i=0; i<classes.size(); i++)
            {
                Debug.write("    " + classes.get(i).toString(), Debug.Errors);
            }
            Debug.write("--- END ---", Debug.Errors);
            }
            catch (Exception hidden)
            {
                // this JVM may hide ClassLoader.classes from reflection
                Debug.write("Class list not available: " + hidden, Debug.Errors);
            }
            
            // an Error goes back named in an Exception's message
            throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : new Exception(e.getCause());
        }

        return result;
    }

    /**
     * A null object, or parent on a class with no superclass, fails inside the try and yields the
     * placeholder text.
     */
    public static String GetClassName(Object object, boolean parent)
    {
        try
        {
            Class cl;
            if (object instanceof Class) {
                cl = ((Class)object);
            } else {
                cl = object.getClass();
            }
            if (parent) {
                cl = cl.getSuperclass();
            }
            return cl.getName();
        }
        catch (Exception e)
        {
            return "*Unable to get class name*";
        }
    }

    /**
     * Clones a cloneable Java object.
     * 
     * @param object
     *            to be cloned
     * @return the clone
     */
    public static Object CloneObject(Object object) throws Exception
    {
        // make sure object implements Cloneable
        if (!(object instanceof Cloneable)) {
            throw new CloneNotSupportedException("Cannot clone this object - it does not implement Cloneable");
        }
        // get the Class object
        Class cl = object.getClass();
        // getMethod finds only a public clone. A Cloneable class that does not override clone
        // publicly gets NoSuchMethodException.
        Method cln = cl.getMethod("clone", (Class[])null);
        // clone the original object
        return cln.invoke(object, (Object[])null);
    }

    /**
     * Looks up a named public field in an object.
     * 
     * @param object
     *            the java object, containing the field to retrieve.
     * @param name
     *            string containing the name of the field to retrieve.
     * @return the matching field, or null if there is none.
     */
    private static Field findField(Object object, String name, boolean ignoreCase)
    {
        // Same two-pass search as Invoke. The first name match wins, which matters when ignoreCase
        // lets several names match.
        Class jclass = object.getClass();

        do
        {
            Class publicClass = getPublic(jclass);

            Field[] jfields = publicClass.getFields();

            for (int i = 0; i < jfields.length; i++)
            {
                if (equals(jfields[i].getName(), name, ignoreCase)) { return jfields[i]; }
            }

            jclass = (object instanceof Class) && (jclass != object) ? (Class) object
                            : null;
        } while (jclass != null);

        return null;
    }

    private static Method findAccessor(Object object, String name,
                    boolean findSetter, boolean ignoreCase) throws IntrospectionException
    {
        Class jclass = object.getClass();
        BeanInfo beanInfo;

        do
        {
            Class publicClass = getPublic(jclass);
            beanInfo = Introspector.getBeanInfo(publicClass);
            PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();

            for (int i = 0; i < props.length; i++)
            {
                // On the first matching property this returns at once, even if the requested
                // accessor is null. The second pass is then not searched.
                if (equals(props[i].getName(), name, ignoreCase)) {
                    if (findSetter) {
                        return props[i].getWriteMethod();
                    } else {
                        return props[i].getReadMethod();
                    }
                }
            }
            // this will continue the search for property name "name" if we
            // invoked
            // the method on a class instead of an object.
            jclass = (object instanceof Class) && (jclass != object) ? (Class) object
                            : null;

        } while (jclass != null);

        return null;
    }

    /**
     * Lookup order: bean getter, then public field, then a method named get plus the capitalised
     * name. With just_check set, the result is only Boolean true or null.
     */
    public static Object GetField(Object object, String name, boolean just_check, InvokeContext ctx)
                    throws Exception
    {
        boolean ignoreCase = ctx.getIgnoreCase();
        Method getter = findAccessor(object, name, false, ignoreCase);
        if (getter != null) {
            if (just_check) {
                return new Boolean(true);
            } else {
                return getter.invoke(object);
            }
        }
        
        Field f = findField(object, name, ignoreCase);
        if (f != null) {
            if (just_check) {
                return new Boolean(true);
            } else {
                return f.get(object);
            }
        }
        if (just_check) {
            return null;
        }
        // For example, "size" becomes "getSize". An empty name throws
        // StringIndexOutOfBoundsException.
        return Invoke(object, "get" + name.substring(0, 1).toUpperCase().concat(name.substring(1)),
                                        new Object[] {}, ctx);
    }

    /**
     * Sets the field of a specific object.
     */
    public static void SetField(Object object, String name, Object data, InvokeContext ctx) throws Exception
    {
        // Same lookup order as GetField. data is coerced to the setter's parameter type or the
        // field's type before it is stored.
        boolean ignoreCase = ctx.getIgnoreCase();
        // Handle Property setter
        Method setter = findAccessor(object, name, true, ignoreCase);
        if (setter != null) {
            // Coerce data for setProperty accessor
            Object[] args = coerce(setter.getParameterTypes(), new Object[] { data });
            setter.invoke(object, args);
            return;
        }
        // Handle Field
        Field f = findField(object, name, ignoreCase);
        if (f != null) {
            f.set(object, converter.convert(data, f.getType()));
            return;
        }
        // handle setX() case
        Invoke(object, "set" + name.substring(0, 1).toUpperCase().concat(name.substring(1)), 
                       new Object[] { data }, ctx);
    }

    public static Object CreateObject(String name, Object[] args) throws Exception
    {
        Vector<Object> matches = new Vector<Object>();
        Class objclass;

        try
        {
            // The name is first resolved through Class.forName. If that fails, the thread's
            // registered context may supply the class. If neither works, the original exception is
            // rethrown.
            objclass = Class.forName(name);
        }
        catch (Exception e)
        {
            InvokeContext ctx = ContextManager.getThreadContext(Thread.currentThread().getName());            
            if (ctx == null) throw e;
            objclass = ctx.findClass(name);
            if (objclass == null) throw e;
        }

	// getConstructors lists public constructors only.
	Constructor[] cons = objclass.getConstructors();

	for (int i = 0; i < cons.length; i++)
        {
            if (cons[i].getParameterTypes().length == args.length)
                matches.addElement(cons[i]);
	}

	Constructor selected = (Constructor)select(matches, args);
	
	// With no arguments and no public no-argument constructor, the Class itself is returned
	// instead of an instance.
	if (selected == null)
        {
            if (args.length > 0)
                throw new InstantiationException("No matching constructor found");
            else
                return objclass;
        }

        Object[] coercedArgs = coerce(selected.getParameterTypes(), args);
    
        return selected.newInstance(coercedArgs);
    }

    public static int getRequests()
    {
        return requestCount;
    }

    public static int getConnections()
    {
        return JavaServer.getConnections();
    }
}
