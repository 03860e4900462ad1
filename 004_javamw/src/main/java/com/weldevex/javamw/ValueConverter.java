/*
 * score and convert walk largely the same order of cases: null, arrays, exact or assignable
 * classes, char from String, String, then numbers, booleans and chars. Invoker sums the scores of
 * all arguments to pick an overload and then converts only for the winner, so the two must agree
 * on which values they accept. Numbers are judged by their double value.
 */
package com.weldevex.javamw;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Converts request values to parameter types. score ranks the candidate overloads: 0 is an
 * exact match, higher values are looser matches, -1 means the value cannot be converted.
 */
public class ValueConverter {

	/**
	 * Score of any Hashtable for an array parameter, given before its values are looked at; public
	 * and not final, so it can be reassigned.
	 */
	public static int hashScore = 800;
	/**
	 * Score of null for a primitive parameter, which convert turns into zero, false or the NUL
	 * char; null for a reference type scores 0.
	 */
	public static int nullScore = 1;

	private boolean isNumber(Object o) {
		return (o instanceof Number) && !(o instanceof BigDecimal) && !(o instanceof BigInteger);
	}

	private boolean isIntegral(Number n) {
		// True when the double value has no fraction: 7.0 passes, 2.5 fails as rint gives 2.0; NaN
		// fails since it never equals itself.
		return n.doubleValue() == Math.rint(n.doubleValue());
	}

	private boolean outOfRange(double value, double min, double max) {
		return !(value >= min && value <= max);
	}

	private boolean is(Class type, Class wrapper, Class primitive) {
		return type.equals(wrapper) || type.equals(primitive);
	}

	/**
	 * Any number fits double at score 6; for float an Integer also scores 6 but others 2, so 3
	 * with 7.5 totals 6+2=8 for max(float, float) against 12 for max(double, double), while the
	 * long and int overloads refuse 7.5.
	 */
	private int scoreNumber(Number n, Class type) {
		double value = n.doubleValue();
		if (is(type, Double.class, double.class)) {
			return 6;
		}
		if (is(type, Float.class, float.class)) {
			if (outOfRange(value, -Float.MAX_VALUE, Float.MAX_VALUE)) return -1;
			return (n instanceof Integer) ? 6 : 2;
		}
		if (type.equals(BigDecimal.class)) return 0;
		// A value with a fraction is refused for every integral type; each range check runs on the
		// double value, so 1e10 scores -1 for int.
		if (!isIntegral(n)) return -1;
		if (type.equals(BigInteger.class)) return 0;
		if (is(type, Long.class, long.class)) return outOfRange(value, Long.MIN_VALUE, Long.MAX_VALUE) ? -1 : 2;
		if (is(type, Integer.class, int.class)) return outOfRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE) ? -1 : 3;
		if (is(type, Short.class, short.class)) return outOfRange(value, Short.MIN_VALUE, Short.MAX_VALUE) ? -1 : 3;
		if (is(type, Byte.class, byte.class)) return outOfRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE) ? -1 : 4;
		return -1;
	}

	private int scoreArray(Object o, Class type) {
		if (o instanceof Hashtable) return hashScore;
		if (!o.getClass().isArray()) return -1;
		// The array scores as its worst element, one unconvertible element makes it -1, and an
		// empty array scores 0.
		int worst = 0;
		for (int i = 0; i < Array.getLength(o); i++) {
			int score = score(Array.get(o, i), type.getComponentType());
			if (score == -1) return -1;
			worst = Math.max(worst, score);
		}
		return worst;
	}

	public int score(Object o, Class type) {
		if (o == null) return type.isPrimitive() ? nullScore : 0;
		if (type.isArray()) return scoreArray(o, type);
		// Exact class scores 0; a subclass or implementing class scores 2 for a class target but 0
		// for an interface.
		if (o.getClass().equals(type)) return 0;
		if (type.isAssignableFrom(o.getClass())) return type.isInterface() ? 0 : 2;
		if (is(type, Character.class, char.class) && o instanceof String) {
			return (((String) o).length() == 1) ? 0 : -1;
		}
		// Anything unmatched so far can become a String through toString, at 1000, so a String
		// overload loses to any other that accepts the value.
		if (type.equals(String.class)) return 1000;
		if (isNumber(o)) return scoreNumber((Number) o, type);
		if (o instanceof Boolean && type.equals(boolean.class)) return 0;
		if (o instanceof Character && type.equals(char.class)) return 0;
		return -1;
	}

	private ConversionException refusal(Number n, String type, String why) {
		return new ConversionException("Cannot convert " + n.doubleValue() + " to " + type + " (" + why + ")");
	}

	private Object convertNumber(Number n, Class type) throws ConversionException {
		double value = n.doubleValue();
		if (is(type, Double.class, double.class)) return Double.valueOf(value);
		if (is(type, Float.class, float.class)) {
			if (outOfRange(value, -Float.MAX_VALUE, Float.MAX_VALUE)) throw refusal(n, "Float", "overflow");
			return Float.valueOf(n.floatValue());
		}
		// BigDecimal is built from the double value, BigInteger from the number's string, which
		// for the Double 7.0 reads 7.0 and is cut to 7.
		if (type.equals(BigDecimal.class)) return new BigDecimal(value);
		if (!isIntegral(n)) throw refusal(n, type.getName(), "truncation");
		if (type.equals(BigInteger.class)) return new BigDecimal(n.toString()).toBigInteger();
		if (is(type, Long.class, long.class)) {
			if (outOfRange(value, Long.MIN_VALUE, Long.MAX_VALUE)) throw refusal(n, "Long", "overflow");
			return Long.valueOf(n.longValue());
		}
		if (is(type, Integer.class, int.class)) {
			if (outOfRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE)) throw refusal(n, "Integer", "overflow");
			return Integer.valueOf(n.intValue());
		}
		if (is(type, Short.class, short.class)) {
			if (outOfRange(value, Short.MIN_VALUE, Short.MAX_VALUE)) throw refusal(n, "Short", "overflow");
			return Short.valueOf(n.shortValue());
		}
		if (is(type, Byte.class, byte.class)) {
			if (outOfRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE)) throw refusal(n, "Byte", "overflow");
			return Byte.valueOf(n.byteValue());
		}
		throw new ConversionException("Cannot convert " + value + " to non-numeric type " + type);
	}

	/**
	 * A hash's value whose key is an Integer goes to that index, any other in enumeration order
	 */
	private Object convertArray(Object o, Class type) throws ConversionException {
		Class element = type.getComponentType();
		if (o instanceof Hashtable) {
			Hashtable h = (Hashtable) o;
			Object array = Array.newInstance(element, h.size());
			int i = 0;
			// i counts enumerated entries; an Integer key replaces it as the target index, so keys
			// 0 to 11 fill slots 0 to 11 in any enumeration order.
			for (Enumeration keys = h.keys(); keys.hasMoreElements(); i++) {
				Object key = keys.nextElement();
				Array.set(array, (key instanceof Integer) ? ((Integer) key).intValue() : i, convert(h.get(key), element));
			}
			return array;
		}
		if (!o.getClass().isArray()) {
			throw new ConversionException("Cannot convert non-array " + o + " to array type.");
		}
		Object array = Array.newInstance(element, Array.getLength(o));
		for (int i = 0; i < Array.getLength(o); i++) {
			Array.set(array, i, convert(Array.get(o, i), element));
		}
		return array;
	}

	public Object convert(Object o, Class type) throws ConversionException {
		if (o == null) {
			// Null gives null for reference types, NUL for char, false for boolean, and otherwise
			// zero of the primitive's own type by converting the Integer 0.
			if (!type.isPrimitive()) return null;
			if (type.equals(char.class)) return Character.valueOf('\0');
			if (type.equals(boolean.class)) return Boolean.FALSE;
			return convertNumber(Integer.valueOf(0), type);
		}
		// Assignability is checked before arrays, so an array already of the target type is
		// returned as it is.
		if (type.isAssignableFrom(o.getClass())) return o;
		if (type.isArray()) return convertArray(o, type);
		if (type.equals(String.class)) return o.toString();
		if (is(type, Character.class, char.class) && o instanceof String) {
			String str = (String) o;
			if (str.length() != 1) {
				throw new ConversionException("Cannot convert String with more than one character to Character");
			}
			return Character.valueOf(str.charAt(0));
		}
		if (isNumber(o)) return convertNumber((Number) o, type);
		if (o instanceof Boolean && type.equals(boolean.class)) return o;
		if (o instanceof Character && type.equals(char.class)) return o;
		throw new ConversionException("Cannot convert " + o + " of type [" + o.getClass() + "] to " + type);
	}

}
/*
 * Local Variables:
 * tab-width: 4
 * End:
 */
