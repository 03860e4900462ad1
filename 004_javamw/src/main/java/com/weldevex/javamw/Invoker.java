package com.weldevex.javamw;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * The invoker, object 0 of every session: its public static methods are the calls a client
 * makes on it (CreateObject, GetField, ...), and Invoke runs every request, choosing among
 * overloads by the converter's scores.
 */
public class Invoker {

	/**
	 * Set through setConverter before the first request; shared by every session.
	 */
	private static ValueConverter converter;
	private static int requests = 0;

	public static void setConverter(ValueConverter valueConverter) {
		converter = valueConverter;
	}

	/**
	 * @return the sum of the argument scores, or -1 where an argument cannot be converted
	 */
	private static int score(Object[] args, Class[] types) {
		int total = 0;
		for (int i = 0; i < args.length; i++) {
			int score = converter.score(args[i], types[i]);
			// One argument that cannot be converted rules out the whole candidate.
			if (score == -1) return -1;
			total += score;
		}
		return total;
	}

	/**
	 * Among methods or constructors that take as many parameters as there are arguments: the
	 * only one, else the first with the lowest score, else null
	 */
	static Object select(Vector candidates, Object[] args) {
		// A single candidate is returned without scoring. A mismatch then shows only when its
		// arguments are converted.
		if (candidates.size() == 1) return candidates.firstElement();
		Object best = null;
		int bestScore = Integer.MAX_VALUE;
		for (int i = 0; i < candidates.size(); i++) {
			Object candidate = candidates.elementAt(i);
			int score = score(args, (candidate instanceof Method) ? ((Method) candidate).getParameterTypes()
					: ((Constructor) candidate).getParameterTypes());
			// Strictly lower, so among equal scores the first in candidate order stays.
			if (score != -1 && score < bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	private static Object[] convertArguments(Class[] types, Object[] args) throws ConversionException {
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			converted[i] = converter.convert(args[i], types[i]);
		}
		return converted;
	}

	/**
	 * @return the first public class or interface of cls, whose members can be called
	 */
	private static Class publicClass(Class cls) {
		// Members of a non-public class cannot be called through reflection. The walk moves to the
		// superclass, or to the first public interface where there is one.
		while (!Modifier.isPublic(cls.getModifiers())) {
			Class[] interfaces = cls.getInterfaces();
			cls = cls.getSuperclass();
			for (int i = interfaces.length - 1; i >= 0; i--) {
				if (Modifier.isPublic(interfaces[i].getModifiers())) cls = interfaces[i];
			}
		}
		return cls;
	}

	/**
	 * @return the classes a call on instance reaches: its own, and for a class reference that class too
	 */
	private static Class[] searchedClasses(Object instance) {
		Class own = publicClass(instance.getClass());
		// For a Class instance, java.lang.Class's methods are searched first, then the named
		// class's, which reaches its static methods.
		if (instance instanceof Class) return new Class[] { own, publicClass((Class) instance) };
		return new Class[] { own };
	}

	private static boolean namesMatch(String name, String wanted, boolean ignoreCase) {
		return ignoreCase ? name.equalsIgnoreCase(wanted) : name.equals(wanted);
	}

	public static Object Invoke(Object instance, String name, Object[] args, BridgeConfig session) throws Exception {
		// requests is static and requests run on many workers, so the count is kept under
		// Invoker's lock.
		synchronized (Invoker.class) {
			requests++;
		}
		// Counted before this check, so refused calls count too.
		if (instance == null) throw new NullPointerException("Invoker called with null argument");
		Log.log("searching for method: " + name + " with " + args.length + " arguments in class: "
				+ instance.getClass().getName(), Log.LEVEL_DEBUG);
		/* CreateObject finds the session's jars through the thread it runs on */
		ThreadContexts.register(Thread.currentThread().getName(), session);

		Vector candidates = new Vector();
		Class[] classes = searchedClasses(instance);
		for (int c = 0; c < classes.length; c++) {
			Method[] methods = classes[c].getMethods();
			for (int i = 0; i < methods.length; i++) {
				if (namesMatch(methods[i].getName(), name, session.getIgnoreCase())
						&& methods[i].getParameterTypes().length == args.length) {
					candidates.addElement(methods[i]);
				}
			}
		}
		Method method = (Method) select(candidates, args);
		// Either no method of that name and arity exists, or no overload takes the arguments.
		if (method == null) throw new NoSuchMethodException(name);
		try {
			return method.invoke(instance, convertArguments(method.getParameterTypes(), args));
		} catch (InvocationTargetException e) {
			Log.log("Invoke of target method failed, cause: " + e.getCause(), Log.LEVEL_INFO);
			/* an Error goes back named in an Exception's message */
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : new Exception(e.getCause());
		}
	}

	/**
	 * An object made by the public constructor that suits the arguments best; with no arguments
	 * and no such constructor, the class itself, for static calls
	 */
	public static Object CreateObject(String className, Object[] args) throws Exception {
		Class cls;
		try {
			// The session's jars are searched only where the default lookup fails. If the thread
			// has no session, or no jar has the class, the original ClassNotFoundException is
			// rethrown.
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
			BridgeConfig session = ThreadContexts.lookup(Thread.currentThread().getName());
			cls = (session == null) ? null : session.findClass(className);
			if (cls == null) throw e;
		}
		Vector candidates = new Vector();
		Constructor[] constructors = cls.getConstructors();
		for (int i = 0; i < constructors.length; i++) {
			if (constructors[i].getParameterTypes().length == args.length) candidates.addElement(constructors[i]);
		}
		Constructor constructor = (Constructor) select(candidates, args);
		if (constructor == null) {
			// With arguments, no fitting constructor is an error; without any, the class is the
			// fallback.
			if (args.length > 0) throw new InstantiationException("No matching constructor found");
			return cls;
		}
		return constructor.newInstance(convertArguments(constructor.getParameterTypes(), args));
	}

	public static String GetClassName(Object instance, boolean superclass) {
		try {
			Class cls = (instance instanceof Class) ? (Class) instance : instance.getClass();
			// getSuperclass is null for Object, interfaces and primitives. That, like a null
			// instance, ends in the placeholder text.
			return superclass ? cls.getSuperclass().getName() : cls.getName();
		} catch (Exception e) {
			return "*Unable to get class name*";
		}
	}

	public static Object CloneObject(Object instance) throws Exception {
		if (!(instance instanceof Cloneable)) {
			throw new CloneNotSupportedException("Cannot clone this object - it does not implement Cloneable");
		}
		// getMethod finds only a public clone, so a Cloneable class whose clone is still protected
		// throws here.
		return instance.getClass().getMethod("clone").invoke(instance);
	}

	private static Field findField(Object instance, String name, boolean ignoreCase) {
		Class[] classes = searchedClasses(instance);
		for (int c = 0; c < classes.length; c++) {
			Field[] fields = classes[c].getFields();
			for (int i = 0; i < fields.length; i++) {
				// With ignoreCase, fields differing only in case give the first one found.
				if (namesMatch(fields[i].getName(), name, ignoreCase)) return fields[i];
			}
		}
		return null;
	}

	private static Method findAccessor(Object instance, String name, boolean write, boolean ignoreCase)
			throws IntrospectionException {
		Class[] classes = searchedClasses(instance);
		for (int c = 0; c < classes.length; c++) {
			PropertyDescriptor[] properties = Introspector.getBeanInfo(classes[c]).getPropertyDescriptors();
			for (int i = 0; i < properties.length; i++) {
				if (namesMatch(properties[i].getName(), name, ignoreCase)) {
					// A property without the wanted accessor gives null, so the caller falls back
					// to a field.
					return write ? properties[i].getWriteMethod() : properties[i].getReadMethod();
				}
			}
		}
		return null;
	}

	/**
	 * @return prefix and the name with its first letter in upper case
	 */
	private static String accessorName(String prefix, String name) {
		// ("get", "size") gives "getSize". An empty name throws.
		return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * A property's or public field's value, else getName()'s; with checkOnly, true where there is
	 * a property or field, else null
	 */
	public static Object GetField(Object instance, String name, boolean checkOnly, BridgeConfig session)
			throws Exception {
		Method getter = findAccessor(instance, name, false, session.getIgnoreCase());
		// checkOnly answers without calling the getter.
		if (getter != null) return checkOnly ? Boolean.TRUE : getter.invoke(instance);
		Field field = findField(instance, name, session.getIgnoreCase());
		if (field != null) return checkOnly ? Boolean.TRUE : field.get(instance);
		// checkOnly never falls back to getName(): null means neither a property nor a field
		// exists.
		if (checkOnly) return null;
		// E.g. "size" calls getSize(), or NoSuchMethodException where none fits.
		return Invoke(instance, accessorName("get", name), new Object[0], session);
	}

	/**
	 * Sets a property or public field, else calls setName(value)
	 */
	public static void SetField(Object instance, String name, Object value, BridgeConfig session) throws Exception {
		Method setter = findAccessor(instance, name, true, session.getIgnoreCase());
		if (setter != null) {
			// The value is converted to the setter's parameter type, as for any call.
			setter.invoke(instance, convertArguments(setter.getParameterTypes(), new Object[] { value }));
			return;
		}
		Field field = findField(instance, name, session.getIgnoreCase());
		if (field != null) {
			field.set(instance, converter.convert(value, field.getType()));
			return;
		}
		Invoke(instance, accessorName("set", name), new Object[] { value }, session);
	}

	public static int getRequests() {
		return requests;
	}

	public static int getConnections() {
		return JavaServer.getConnectionCount();
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
