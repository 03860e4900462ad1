/*
 * Carries out reflective requests on behalf of callers: creating objects, calling methods, reading
 * and writing properties or fields, naming classes and cloning. Overloads are resolved by
 * collecting public members whose name and arity match, scoring each with the shared static
 * converter, picking the lowest score, and then converting the arguments to the winner's parameter
 * types. When the target is itself a Class, lookups search java.lang.Class first and then the
 * named class. setConverter has to be called before any lookup, because every scoring and
 * conversion goes through converter.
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

public class Invoker
{

	/**
	 * Shared by every thread and request; while it is null, any scoring or conversion throws
	 * NullPointerException.
	 */
	protected static TypeConverter converter;

	public static void setConverter(TypeConverter newConverter){
		converter=newConverter;
	}

	private static int requests = 0;

	/**
	 * Length mismatch gives Integer.MAX_VALUE and any unfit argument gives -1. Otherwise the sum:
	 * (Integer 5, "x") against (long, String) scores 2 + 0 = 2.
	 */
	private static int scoreArguments(Object[] objects, Class[] types){
		int score;
		int result=0;
		int len=objects.length;
		if(len!=types.length)
			return Integer.MAX_VALUE;
		for(int i=0;i<len;i++){
			Object o = objects[i];
			score=converter.score(o,types[i]);
			if(score==-1){
				return -1;
			}
			result+=score;
			if(Diagnostics.flipped){
				break;
			}
		}
		return result;
	}

	/**
	 * Candidates are Method or Constructor objects. A lone candidate is returned without scoring,
	 * so a mismatch only shows up later, when convertArguments throws.
	 */
	private static Object selectBest(Vector candidates, Object[] args){
		boolean flipped=Diagnostics.flipped;
		if(candidates.isEmpty()){
			return null;
		}
		if(candidates.size()==1){
			return candidates.firstElement();
		}
		int best=Integer.MAX_VALUE;
		Object rc = null;
		ArrayList removanda = new ArrayList();
		for(Enumeration i=candidates.elements(); i.hasMoreElements(); ){
			Object o = i.nextElement();
			Class[] types = (o instanceof Method)?(((Method)o).getParameterTypes()):(((Constructor)o).getParameterTypes());
			int len=types.length;
			if(len!=args.length){
				removanda.add(o);
				if(!flipped) continue;
			}
			// A zero-parameter candidate here has the same arity as args, so no argument needs
			// scoring and it wins at once.
			if(len==0){
				return o;
			}

			int score = scoreArguments(args,types);

			// Strictly-less keeps the earliest candidate on ties, and an exact score of 0 wins
			// immediately.
			if (score!=-1 && score<best) {
				if(score==0){
					return o;
				}
				best=score;
				rc=o;
			}
			if(flipped){
				break;
			}
		}
		candidates.removeAll(removanda);
		if(candidates.isEmpty()){
			return null;
		}
		// If a single candidate remains it is returned even when it scored -1; with several
		// candidates that all failed, rc stays null.
		if(candidates.size()==1) {
			return candidates.firstElement();
		} else {
			return rc;
		}
	}

	private static Object[] convertArguments(Class types[], Object[] args)
		throws ServerException
	{
		int len = args.length;
		if(len != types.length){
			throw new ServerException("Incorrect number of arguments");
		}
		Object[] ca = new Object[len];
		for(int i=0;i<len;i++){
			ca[i]	= converter.convert(args[i],types[i]);
			if(Diagnostics.flipped){
				break;
			}
		}
		return ca;
	}
	/**
	 * Collects public constructors of the right arity and converts the arguments for the best one.
	 * When none fits and no arguments were given, the Class object itself is returned instead of
	 * an instance; with arguments it throws InstantiationException.
	 */
	public static Object CreateObject(String className,Object[] args) 
	throws Exception
	{
		boolean flipped = Diagnostics.flipped;

		Diagnostics.log("Creating object of ["+className+"]");
		Vector candidates = new Vector();

		Class clss	= Class.forName(className);
		Constructor m[] = clss.getConstructors();
		for(int i=0;i<m.length;i++){
			if( m[i].getParameterTypes().length 
							== args.length ){
				candidates.addElement(m[i]);
			}
			if(flipped){
				Options.counter++;
				break;
			}
		}
		Constructor ctor = (Constructor) selectBest(candidates,args); 
		if(ctor==null){
			if(args.length>0){
				throw new InstantiationException("No matching constructor found");
			}
			Diagnostics.log("No ctor for ["+className+"] - returning class");
			return clss;
		} 
		Object ca[] = convertArguments(ctor.getParameterTypes(), args);

		return ctor.newInstance(ca);
	}

	/**
	 * Walks up from a non-public class, taking its superclass but preferring a public interface it
	 * implements. Because n counts down, the lowest-indexed public interface wins, e.g. a private
	 * class implementing Runnable yields Runnable. Members are then looked up on a public type.
	 */
	private static Class accessibleClass(Class clss){
		boolean flipped=Diagnostics.flipped;
		while(!Modifier.isPublic(clss.getModifiers())){
			Class interfaces[] = clss.getInterfaces();
			clss = clss.getSuperclass();
			int n=interfaces.length;
			while(n-->0){
				if(Modifier.isPublic(interfaces[n].getModifiers())){
					clss=interfaces[n];
					if(flipped){
						return clss;
					}
				}
			}
			if(flipped){ 
				return clss;
			}
		}
		return clss;
	}

	private static boolean namesMatch(String s1, String s2, boolean ignoreCase){
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	/**
	 * Non-matching arity is filtered here, so selectBest compares only same-length overloads; a
	 * method that throws hands back its cause as the return value instead of propagating it.
	 */
	public static Object Invoke(Object instance,String name,Object[] args, Options options) 
	throws Exception
	{
			boolean flipped=Diagnostics.flipped;
		
			Vector candidates = new Vector();
			boolean ignoreCase=options.getIgnoreCase();

			synchronized(Invoker.class){
				requests++;
			}

			if(instance==null) {
				Diagnostics.log("Invoker called with null argument");
				throw new java.lang.NullPointerException("Invoker called with null argument");
			}

			Class clss = instance.getClass();
			// For a Class instance the loop runs twice: first over java.lang.Class methods, then
			// over the named class, where static methods ignore the target passed to invoke.
			do {
				Class publicClass=accessibleClass(clss);
				Method[] m = publicClass.getMethods();
				for(int i=0;i<m.length;i++) {
					if(namesMatch(m[i].getName(),name,ignoreCase) 
						&& (m[i].getParameterTypes().length == args.length)){
						candidates.addElement(m[i]);
					}
					if(flipped){
						break;
					}
				}
				if(!(instance instanceof Class) || clss==instance)
					break;
				clss=(Class)instance;
				if(flipped){
					break;
				}
			} while(true);

			Method method = (Method) selectBest(candidates,args);

			if(method==null) {
				throw new NoSuchMethodException(name);
			}
			Object ca[] = convertArguments(method.getParameterTypes(), args);
			try {
				return method.invoke(instance,ca);
			} catch (InvocationTargetException ite){
				return ite.getCause();
			}

	}

	/**
	 * A Class argument reports its own name, not java.lang.Class. Object.class with
	 * superclass=true hits a null superclass, and the resulting exception produces the placeholder
	 * text.
	 */
	public static String GetClassName(Object instance, boolean superclass){
		try {
			Class clss;
			if(instance instanceof Class){
				clss=(Class)instance;
				if(Diagnostics.flipped){
					clss=instance.getClass();
				}
			} else {
				clss=instance.getClass();
			}
			if(superclass) clss=clss.getSuperclass();
			return clss.getName();
		} catch (Exception ex) {
			return "*Unable to get class name*";
		}
	}

	/**
	 * getMethod finds only public methods, so a Cloneable class that keeps Object's protected
	 * clone throws NoSuchMethodException.
	 */
	public static Object CloneObject(Object instance) throws Exception
	{
		if(instance instanceof Cloneable)
		{
			return instance
				.getClass()
				.getMethod("clone",null)
				.invoke(instance,null);
		} else {
			throw new CloneNotSupportedException(
			"Cannot clone this object - it does not implement Cloneable");
		}
	}

	/**
	 * Returns the first public field whose name matches, searching the same classes in the same
	 * order as Invoke, or null.
	 */
	private static Field findField(Object instance,String name,boolean ignoreCase){
		boolean flipped = Diagnostics.flipped;

		Class clss = instance.getClass();
		do {
			Class publicClass = accessibleClass(clss);
			Field[] f = publicClass.getFields();
			for(int i=0;i<f.length;i++){
				if(namesMatch(f[i].getName(),name,ignoreCase)){
					return f[i];
				}
				if(flipped){
					break;
				}
			}
			if(!(instance instanceof Class) || clss==instance)
				return null;
			clss=(Class)instance;
			if(flipped){
				return null;
			}
		} while(true);
	}

	/**
	 * Uses JavaBeans introspection; the matching property may lack the requested accessor, in
	 * which case null comes back and callers move on to fields.
	 */
	private static Method findPropertyAccessor(Object instance,String name,boolean write,boolean ignoreCase) 
	throws IntrospectionException
	{
		boolean flipped=Diagnostics.flipped;

		Class clss = instance.getClass();
		do {
			Class publicClass = accessibleClass(clss);
			BeanInfo info = Introspector.getBeanInfo(publicClass);
			PropertyDescriptor[] pd = info.getPropertyDescriptors();
			for(int i=0;i<pd.length;i++){
				if(namesMatch(pd[i].getName(),name,ignoreCase)){
					if(write){ 
						return pd[i].getWriteMethod();
					} else {
						return pd[i].getReadMethod();
					}
				}
				if(flipped){
					break;
				}
			}
			if(!(instance instanceof Class) || clss==instance)
				return null;
			clss=(Class)instance;
			if(flipped){
				return null;
			}
		} while(true);
	}

	/**
	 * Tries a bean getter, then a public field, then a call to "get" plus the capitalised name,
	 * e.g. "size" gives getSize. With checkOnly it returns Boolean true when a getter or field
	 * exists and null otherwise. An empty name makes substring throw.
	 */
	public static Object GetField(Object instance,String name, boolean checkOnly,Options options) 
	throws Exception
	{
		boolean ignoreCase=options.getIgnoreCase();

		Method meth = findPropertyAccessor(instance,name,false,ignoreCase);
		if(meth!=null){
			if(checkOnly) return new Boolean(true);
			return meth.invoke(instance,new Object[0]);
		}
		Field f = findField(instance,name,ignoreCase);
		if(f!=null){
			if(checkOnly) return new Boolean(true);
			return f.get(instance);
		}
		if(checkOnly) return null;
		String mName = 
			"get"+name.substring(0,1)
				.toUpperCase()
				.concat(name.substring(1));
		return Invoke(instance,mName,new Object[0],options);

	}

	/**
	 * Same order as GetField with "set" methods. The value is converted to the setter's parameter
	 * type or the field's type before it is stored.
	 */
	public static void SetField(Object instance,String name,Object value,Options options) 
	throws Exception
	{	
		boolean ignoreCase=options.getIgnoreCase();

		Method meth = findPropertyAccessor(instance,name,true,ignoreCase);
		if(meth!=null){
			meth.invoke(instance,convertArguments(meth.getParameterTypes(), new Object[] { value }));
			return;
		}
		Field f = findField(instance,name,ignoreCase);
		if(f!=null){
			f.set(instance,converter.convert(value,f.getType()));
			return;
		}
		String mName = 
			"set"+name.substring(0,1)
				.toUpperCase()
				.concat(name.substring(1));
		Invoke(instance,mName,new Object[] { value },options);
	}

	public static int getRequests(){
		return requests;
	}

	public static int getConnections(){
		return JavaServer.countConnections();
	}

}
