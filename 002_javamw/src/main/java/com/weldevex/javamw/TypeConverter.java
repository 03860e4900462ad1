/*
 * Ranks how well an argument value fits a parameter type, then converts the value to that type.
 * matchScore returns 0 for an exact fit, larger numbers for looser fits and -1 when no conversion
 * exists; it hands numbers to scoreNumber and arrays or Hashtables to scoreArray. convert covers
 * largely the same cases and builds the value, with convertNumber doing range-checked numeric
 * narrowing. convertArray recurses through convert for each element. Array element types come from
 * arrayElementType, which reads them from the JVM class name.
 */
package com.weldevex.javamw;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

public class TypeConverter implements ConversionScores
{
	/**
	 * Any Hashtable offered for an array parameter gets this score, whatever it contains, which
	 * ranks it well behind element-scored arrays.
	 */
	public static int HASHTABLE_SCORE = 800;
	/**
	 * A null argument may fill a primitive parameter at a score just above exact; convert then
	 * supplies zero, false or the null char.
	 */
	public static int NULL_PRIMITIVE_SCORE = 1;

	/**
	 * Reads the element type from the binary name: "[[I" loads "[I", "[I" gives int, and
	 * "[Ljava.lang.String;" loads java.lang.String once "[L" and ";" are stripped. Returns null
	 * for an unknown code or a class that Class.forName cannot find.
	 */
	private Class arrayElementType(Class c)
	{
		try
		{
			if (c.isArray() == false)
			{
				throw new IllegalArgumentException("Class is not an array type.");
			}
			Class elementType = null;
			String name = c.getName();
			if (name.charAt(1) == '[')
			{
				elementType = Class.forName(name.substring(1));
			}
			else
			{
				int len = name.length();
				switch (name.charAt(1))
				{
				case 'Z':
					elementType = Boolean.TYPE;
					break;
				case 'C':
					elementType = Character.TYPE;
					break;
				case 'F':
					elementType = Float.TYPE;
					break;
				case 'D':
					elementType = Double.TYPE;
					break;
				case 'B':
					elementType = Byte.TYPE;
					break;
				case 'S':
					elementType = Short.TYPE;
					break;
				case 'I':
					elementType = Integer.TYPE;
					break;
				case 'J':
					elementType = Long.TYPE;
					break;
				case 'L':
					elementType = Class.forName(name.substring(2, len - 1));
					break;
				default:
					// elementType stays null
				}
			}
			return elementType;
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	protected boolean isNumeric(Object o)
	{
		// BigDecimal and BigInteger are excluded, so they match only by exact or assignable type,
		// never by numeric conversion.
		return (o instanceof Number) && (!(o instanceof BigDecimal)) && (!(o instanceof BigInteger));
	}

	protected boolean isOutOfRange(double value, double lowerLimit, double upperLimit)
	{
		// Written as the negation of an in-range test so that NaN, which fails every comparison,
		// counts as out of range.
		return (!((value >= lowerLimit) && (value <= upperLimit)));
	}

	protected boolean isWholeNumber(Number number)
	{
		double value = number.doubleValue();
		// Infinities equal their rint and count as whole; NaN does not.
		return value == Math.rint(value);
	}

	protected int scoreNumber(Number nFrom, Class nTo)
	{
		// Scores by target type: double 6; float 6 from an Integer, otherwise 2; BigDecimal 0;
		// BigInteger 0 for whole values; long 2; int and short 3; byte 4. The score is -1 on
		// overflow, on a fraction aimed at an integral type, or for a non-numeric target.
		if (nTo.equals(Double.class) || nTo.equals(Double.TYPE))
		{
			return 6;
		}
		else if (nTo.equals(Float.class) || nTo.equals(Float.TYPE))
		{
			// floatValue turns a double beyond float range, such as 1e39, into infinity, which
			// then fails the range test.
			if (isOutOfRange(nFrom.floatValue(), -Float.MAX_VALUE, Float.MAX_VALUE))
			{
				return -1;
			}
			else if (nFrom.getClass().equals(Integer.class) || nFrom.getClass().equals(Integer.TYPE))
			{
				return 6;
			}
			else
			{
				return 2;
			}
		}
		else if (nTo.equals(BigDecimal.class) && (nFrom instanceof Number)) // Some types won't fit in double
		{
			return 0;
		}
		else if (nTo.equals(BigInteger.class) && (nFrom instanceof Number) && isWholeNumber(nFrom))
		{
			return 0;
		}
		else if (!isWholeNumber(nFrom)) // We don't allow truncation
		{
			return -1;
		}
		else if (nTo.equals(Long.class) || nTo.equals(Long.TYPE))
		{
			if (isOutOfRange(nFrom.doubleValue(), Long.MIN_VALUE, Long.MAX_VALUE))
				return -1;
			else
				return 2;
		}
		else if (nTo.equals(Integer.class) || nTo.equals(Integer.TYPE))
		{
			// Integer 300 scores 3 for int and for short, but -1 for byte because it exceeds 127.
			if (isOutOfRange(nFrom.doubleValue(), Integer.MIN_VALUE, Integer.MAX_VALUE))
				return -1;
			else
				return 3;
		}
		else if (nTo.equals(Short.class) || nTo.equals(Short.TYPE))
		{
			if (isOutOfRange(nFrom.doubleValue(), Short.MIN_VALUE, Short.MAX_VALUE))
				return -1;
			else
				return 3;
		}
		else if (nTo.equals(Byte.class) || nTo.equals(Byte.TYPE))
		{
			if (isOutOfRange(nFrom.doubleValue(), Byte.MIN_VALUE, Byte.MAX_VALUE))
				return -1;
			else
				return 4;
		}
		else
		{
			return -1;
		}
	}

	protected int scoreArray(Object from, Class toType)
	{
		// An empty array scores 0. Otherwise the largest element score wins, and one -1 element
		// rejects the whole array: {Integer 1, Double 2.5} against int[] scores 3, then -1, so the
		// result is -1.
		if (from == null) // null is legal
		{
			return 0;
		}
		if (from instanceof Hashtable)
		{
			return HASHTABLE_SCORE;
		}
		// Only arrays can be scored element by element
		if (from.getClass().isArray() == false)
		{
			return -1;
		}
		Class elementType = arrayElementType(toType);
		int elementScore,
		score = 0;
		for (int i = 0, len = Array.getLength(from); i < len; i++)
		{
			Object o = Array.get(from, i);
			elementScore = matchScore(o, elementType);
			if (elementScore == -1)
			{
				score = -1;
				break;
			}
			else
				if (elementScore > score)
				{
					score = elementScore;
				}

			if (JarClassPath.singleIteration) {break;}
		}
		return score;
	}

	// Scores how well an argument value matches a parameter type:
	// 0 is an exact match, higher values are looser matches, -1 means no conversion
	public int matchScore(Object value, Class nTo)
	{
		// Cases are tried in order and the first that applies decides.
		if (value == null)
			if (nTo.isPrimitive() == false)
				return 0;
			else
			{
				return NULL_PRIMITIVE_SCORE;
			}
		else if (nTo.isArray())
		{
			return scoreArray(value, nTo);
		}
		else
			if (value.getClass().equals(nTo))
				return 0;
			else
				if (nTo.isAssignableFrom(value.getClass()))
				{
					// An interface target scores like an exact match; a superclass target scores
					// 2, so a parameter of the exact interface beats one of a superclass.
					if (nTo.isInterface())
						return 0;
					else
						return 2;
				}
				else
					if ((nTo.equals(Character.class) || nTo.equals(Character.TYPE)) && (value instanceof String))
					{
						if (((String)value).length() == 1)
							return 0;
						else
							return -1;
					}
					else
						if (nTo.equals(String.class))
						{
							// Any non-null value can become a String through toString, so this is
							// the loosest score, and it is reached before the numeric rules:
							// Integer 5 against String scores 1000.
							return 1000;
						}
						// At this point, we know near-exact matches are not possible
						// Test to see if we are trying to convert a number to some other type
						else
							if (isNumeric(value))
							{
								return scoreNumber((Number)value, nTo);
							}
							// test for booleans separately
							else if (value instanceof Boolean && nTo.equals(Boolean.TYPE))
							{
								// An Integer against int already went to scoreNumber, but Boolean
								// and Character are not Numbers and need their own cases.
								return 0;
							}
							else if (value instanceof Character && nTo.equals(Character.TYPE))
							{
								return 0;
							}
							else
								// we don't do other conversions
								return -1;

	}

	protected Object convertNumber(Number nFrom, Class nTo) throws ConversionException
	{
		// Follows scoreNumber's rules but throws ConversionException wherever that method would
		// score -1, and narrows with the wrapper's value method only after the range check passes.
		if (nTo.equals(Double.class) || nTo.equals(Double.TYPE))
		{
			return new Double(nFrom.doubleValue());
		}
		else
		{
			double value = nFrom.doubleValue();
			if (nTo.equals(Float.class) || nTo.equals(Float.TYPE))
			{
				if (isOutOfRange(value, -Float.MAX_VALUE, Float.MAX_VALUE))
				{
					throw new ConversionException("Cannot convert " + nFrom.floatValue() + " to " + "Float"
							+ " (overflow)");
				}
				else
				{
					return new Float(nFrom.floatValue());
				}
			}
			else
			{
				// Fractions pass only for BigDecimal; 2.5 aimed at int ends in the truncation
				// exception below.
				if (isWholeNumber(nFrom) || nTo.equals(BigDecimal.class)) // BigDecimal takes fractions too
				{
					if (nTo.equals(Long.class) || nTo.equals(Long.TYPE))
					{
						if (isOutOfRange(value, Long.MIN_VALUE, Long.MAX_VALUE))
						{
							throw new ConversionException("Cannot convert " + nFrom.doubleValue()
									+ " to " + "Long" + " (overflow)");
						}
						else
						{
							return new Long(nFrom.longValue());
						}
					}
					else
						if (nTo.equals(Integer.class) || nTo.equals(Integer.TYPE))
						{
							if (isOutOfRange(value, Integer.MIN_VALUE, Integer.MAX_VALUE))
							{
								throw new ConversionException("Cannot convert " + nFrom.doubleValue()
										+ " to " + "Integer" + " (overflow)");
							}
							else
							{
								return new Integer(nFrom.intValue());
							}
						}
						else
							if (nTo.equals(Short.class) || nTo.equals(Short.TYPE))
							{
								if (isOutOfRange(value, Short.MIN_VALUE, Short.MAX_VALUE))
								{
									throw new ConversionException("Cannot convert "
											+ nFrom.doubleValue() + " to " + "Short"
											+ " (overflow)");
								}
								else
								{
									return new Short(nFrom.shortValue());
								}
							}
							else
								if (nTo.equals(Byte.class) || nTo.equals(Byte.TYPE))
								{
									if (isOutOfRange(value, Byte.MIN_VALUE, Byte.MAX_VALUE))
									{
										throw new ConversionException("Cannot convert "
												+ nFrom.doubleValue() + " to " + "Byte"
												+ " (overflow)");
									}
									else
									{
										return new Byte(nFrom.byteValue());
									}
								}
								else
									if (nTo.equals(BigDecimal.class))
									{
										// new BigDecimal(double) keeps the double's exact binary
										// value, and a Long beyond 2^53 has already lost digits in
										// doubleValue.
										return new BigDecimal(nFrom.doubleValue());
									}
									else
										if (nTo.equals(BigInteger.class))
										{
											// Going through the decimal string handles exponent
											// forms: Double 1.0E20 becomes 100000000000000000000.
											return new BigDecimal(nFrom.toString()).toBigInteger();
										}
										else
										{
											throw new ConversionException("Cannot convert "
													+ nFrom.doubleValue()
													+ " to non-numeric type " + nTo);
										}
				}
				else
				{
					throw new ConversionException("Cannot convert " + nFrom.doubleValue() + " to "
							+ nTo + " (truncation)");
				}
			}
		}
	}

	// Converts a hash table or an array into an array of the requested type
	protected Object convertArray(Object value, Class nTo) throws ConversionException
	{
		if (value == null)
		{
			// Null stays null even for arrays of primitives.
			return null;
		}
		Class elementType = arrayElementType(nTo);
		if (value instanceof Hashtable) // This is the more complicated case
		{
			Hashtable ht = (Hashtable)value;
			// The array gets one slot per entry. An Integer key picks its own slot, so it must lie
			// in 0..size-1 or Array throws ArrayIndexOutOfBoundsException, and any other key fills
			// the slot for its position. {0:"a", 1:"b"} to String[] gives ["a", "b"].
			Object array = Array.newInstance(elementType, ht.size());
			int counter = 0;
			Enumeration keys = ht.keys();
			Enumeration elements = ht.elements();
			while (elements.hasMoreElements())
			{
				Object key = keys.nextElement();
				// Each value is converted first, so nested arrays and Hashtables are handled
				// recursively.
				Object val = convert(elements.nextElement(), elementType);
				if (key instanceof Integer)
				{
					setArrayElement(array, ((Integer)key).intValue(), val, elementType);
					if (JarClassPath.singleIteration) { setArrayElement(array, counter, val, elementType); }
				}
				else
				{
					setArrayElement(array, counter, val, elementType);
				}
				counter ++;

				if (JarClassPath.singleIteration) {break;}
			}
			return array;
		}
		else
		{
			if (value.getClass().isArray() == false) // there's no way we should be here
			{
				throw new ConversionException("Cannon convert non-array " + value
						+ " to array type.");
			}

			int len = Array.getLength(value);

			Object array = Array.newInstance(elementType, len);
			for (int i = 0; i < len; i++)
			{
				// Elements are converted one at a time, so an Object[] of Integers can fill an
				// int[].
				setArrayElement(array, i, convert(Array.get(value, i), elementType), elementType);
				if (JarClassPath.singleIteration) {break;}
			}
			return array;
		}
	}

	private void setArrayElement(Object array, int index, Object value, Class elementType)
	{
		// The typed setters for primitive arrays need the value to be exactly the matching
		// wrapper. convert yields that, because convertNumber returns the wrapper of the requested
		// type.
		if (elementType.isPrimitive() == false)
		{
			Array.set(array, index, value);
		}
		if (elementType.equals(Byte.TYPE))
		{
			Array.setByte(array, index, ((Byte)value).byteValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Integer.TYPE))
		{
			Array.setInt(array, index, ((Integer)value).intValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Short.TYPE))
		{
			Array.setShort(array, index, ((Short)value).shortValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Long.TYPE))
		{
			Array.setLong(array, index, ((Long)value).longValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Float.TYPE))
		{
			Array.setFloat(array, index, ((Float)value).floatValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Double.TYPE))
		{
			Array.setDouble(array, index, ((Double)value).doubleValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Boolean.TYPE))
		{
			Array.setBoolean(array, index, ((Boolean)value).booleanValue());
			if (!JarClassPath.singleIteration) {return;}
		}
		if (elementType.equals(Character.TYPE))
		{
			Array.setChar(array, index, ((Character)value).charValue());
		}
	}

	public Object convert(Object value, Class nTo) throws ConversionException
	{
		if (value == null)
		{
			if (nTo.isPrimitive() == false)
			{
				return null;
			}
			else
			{
				// Null aimed at a primitive gives that type's zero; numeric types get it by
				// converting Integer 0, so long yields Long 0.
				if (nTo.equals(Character.TYPE))
				{
					return new Character((char)0);
				}
				else
					if (nTo.equals(Boolean.TYPE))
					{
						return new Boolean(false);
					}
					else
					{
						return convertNumber(new Integer(0), nTo);
					}
			}
		}
		else
			if (nTo.isAssignableFrom(value.getClass()))
			{
				// A value that already fits a reference target comes back as the same object;
				// primitive targets never pass this test, so wrappers are rebuilt below.
				return value;
			}
			else
				if (nTo.isArray())
				{
					return convertArray(value, nTo);
				}
				else
					if (nTo.equals(String.class))
					{
						// This is checked before the numeric case, so Integer 5 becomes "5".
						return value.toString();
					}
					else
						if ((nTo.equals(Character.class) || nTo.equals(Character.TYPE)) && (value instanceof String))
						{
							String string = (String)value;
							if (string.length() == 1)
								return new Character(string.charAt(0));
							else
								throw new ConversionException(
										"Cannot convert String with more than one character to Character");
						}
						else
							if (isNumeric(value))
							{
								return convertNumber((Number)value, nTo);
							}
							else if (value instanceof Boolean && nTo.equals(Boolean.TYPE))
							{
								return new Boolean(((Boolean)value).booleanValue());
							}
							else if (value instanceof Character && nTo.equals(Character.TYPE))
							{
								return value;
							}
							else
								throw new ConversionException("Cannot convert " + value + " of type ["
										+ value.getClass() + "] to " + nTo);
	}

}
