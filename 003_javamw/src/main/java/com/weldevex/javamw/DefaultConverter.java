/*
 * Scores and performs conversions of a value to a requested Java type. convertPenalty returns a
 * cost: NO_PENALTY for exact or interface matches, larger values for superclass, numeric or
 * toString conversions, and NO_CONVERSION when none is possible. convert produces the converted
 * value, or throws ConversionException. Both test cases in nearly the same order: null, arrays,
 * assignability, one-character strings, String targets, plain numbers, then boolean and char.
 * Number and array work is handed to helpers; those helpers recurse back into convertPenalty or
 * convert for each element, and setArrayElement stores elements into primitive arrays.
 */
package com.weldevex.javamw;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

// Converts values between Java types and rates how costly such a conversion is.
public class DefaultConverter implements TypeConverter {

    /**
     * Cost charged for any Hashtable source when the target is an array; the table's contents are
     * not inspected. This field is public, static and mutable, so a change applies to every
     * converter instance.
     */
    public static int HASH_TO_ARRAY_PENALTY = 800;
    /**
     * Small cost for passing null where a primitive is expected; convert turns that null into
     * zero, false or the NUL character.
     */
    public static int NULL_TO_PRIMITIVE_PENALTY = 1;


    /**
     * Counts wrapper types and any Number subclass, including BigDecimal and BigInteger, as
     * primitive-like.
     */
    protected boolean isPrimitiveType(Class cl) {
        return cl.isPrimitive()
                || Number.class.isAssignableFrom(cl)
                || cl.equals(Boolean.class)
                || cl.equals(Character.class)
            ;
    }


    /**
     * Derives the component class of an array type from its JVM name. For example, "[[I" yields
     * Class.forName("[I"), "[I" yields int, and "[Ljava.lang.String;" yields String. It returns
     * null when the class cannot be loaded or the letter after '[' is not listed.
     */
    private Class getArrayType(Class clsType) {
        try {
            if(clsType.isArray() == false)
                throw new IllegalArgumentException("Class is not an array type.");
            String clsName = clsType.getName();
            // A second '[' means the component is itself an array, so the leading bracket is
            // dropped and the rest is loaded as a class name.
            if(clsName.charAt(1) == '[')
                return Class.forName(clsName.substring(1));
            else {
                int len = clsName.length();
                Class arrClass = null;
                switch(clsName.charAt(1))
                {
                    case 'I':
                        arrClass = Integer.TYPE;
                        break;

                    case 'Z':
                        arrClass = Boolean.TYPE;
                        break;

                    case 'B':
                        arrClass = Byte.TYPE;
                        break;

                    case 'C':
                        arrClass = Character.TYPE;
                        break;

                    case 'D':
                        arrClass = Double.TYPE;
                        break;

                    case 'F':
                        arrClass = Float.TYPE;
                        break;

                    case 'J':
                        arrClass = Long.TYPE;
                        break;

                    case 'S':
                        arrClass = Short.TYPE;
                        break;

                    case 'L':
                        // Strips the "[L" prefix and the trailing ';' to leave the plain class
                        // name.
                        clsName = clsName.substring(2, len - 1);
                        arrClass = Class.forName(clsName);
                        break;
                }
                return arrClass;
            }
        }
        catch(ClassNotFoundException e) {
            return null;
        }
    }



    /**
     * Excludes BigDecimal and BigInteger so that only fixed-size numbers take the numeric
     * conversion path.
     */
    protected boolean isNumber(Object obj) {
        return (obj instanceof Number) && !(obj instanceof BigDecimal) && !(obj instanceof BigInteger);
    }


    // NaN counts as overflowing
    protected boolean overflows(double val, double min, double max) {
        return !(val >= min) || !(val <= max);
    }


    /**
     * Compares the value with its nearest whole number, so 3.0 is integral while 2.5 is not.
     */
    protected boolean isIntegral(Number num) {
        double d = num.doubleValue();
        return d == Math.rint(d);
    }


    /**
     * Scores a numeric conversion in a fixed order. Double accepts everything, and Float is
     * range-checked. BigDecimal takes any number and BigInteger takes only whole ones. Any
     * remaining fractional value is then rejected before the integral targets are range-checked.
     */
    protected int convertNumberPenalty(Number source, Class target) {
        if(target.equals(Double.class) || target.equals(Double.TYPE))
            return INT_TO_DOUBLE_PENALTY;
        if(target.equals(Float.class) || target.equals(Float.TYPE)) {
            // Narrowing to float first turns a too-large value such as 1e39 into infinity, which
            // overflows() then rejects.
            double val = source.floatValue();
            if(overflows(val, -Float.MAX_VALUE, Float.MAX_VALUE))
                return NO_CONVERSION;
            return source.getClass().equals(Integer.class) || source.getClass().equals(Integer.TYPE) ? INT_TO_FLOAT_PENALTY : DOUBLE_TO_FLOAT_PENALTY;
        }
        if(target.equals(BigDecimal.class) && (source instanceof Number))
            return NO_PENALTY;
        if(target.equals(BigInteger.class) && (source instanceof Number) && isIntegral(source))
            return NO_PENALTY;
        // Past this point only integral targets remain, so 2.5 can reach none of them.
        if(!isIntegral(source))
            return NO_CONVERSION;
        if(target.equals(Long.class) || target.equals(Long.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Long.MIN_VALUE, Long.MAX_VALUE))
                return NO_CONVERSION;
            return INT_TO_LONG_PENALTY;
        }
        if(target.equals(Integer.class) || target.equals(Integer.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Integer.MIN_VALUE, Integer.MAX_VALUE))
                return NO_CONVERSION;
            // Integer targets return the fixed value 3 rather than a named constant.
            return 3;
        }
        if(target.equals(Short.class) || target.equals(Short.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Short.MIN_VALUE, Short.MAX_VALUE))
                return NO_CONVERSION;
            return INT_TO_SHORT_PENALTY;
        }
        if(target.equals(Byte.class) || target.equals(Byte.TYPE)) {
            double val = source.doubleValue();
            // For example, 300 exceeds Byte.MAX_VALUE of 127, so the conversion is refused.
            if(overflows(val, Byte.MIN_VALUE, Byte.MAX_VALUE))
                return NO_CONVERSION;
            return INT_TO_BYTE_PENALTY;
        } else {
            return NO_CONVERSION;
        }
    }


    /**
     * The score for an array is the worst score among its elements. An empty array therefore
     * scores 0, and any element that cannot convert makes the whole array unconvertible.
     */
    protected int convertArrayPenalty(Object array, Class arrayClass) {
        if(array == null)
            return NO_PENALTY;
        if(array instanceof Hashtable)
            return HASH_TO_ARRAY_PENALTY;
        if(!array.getClass().isArray())
            return NO_CONVERSION;
        // Elements are scored against the component type, so a nested array recurses through
        // convertPenalty into this method again.
        Class arrClass = getArrayType(arrayClass);
        int penalty = 0;
        for(int i = 0; i < Array.getLength(array); i++) {
            Object obj = Array.get(array, i);
            int p2 = convertPenalty(obj, arrClass);
            if(p2 == NO_CONVERSION)
                return NO_CONVERSION;
            if(p2 > penalty)
                penalty = p2;
        }
        return penalty;
    }


    /**
     * Null is checked first, because every later test calls a method on the source.
     */
    public int convertPenalty(Object source, Class target) {
        if(source == null) {
            if(!target.isPrimitive())
                return NO_PENALTY;
            else
                return NULL_TO_PRIMITIVE_PENALTY;
        }
        // Array targets are checked before the exact-class test, so even an identical array type
        // is scored element by element.
        if(target.isArray())
            return convertArrayPenalty(source, target);
        if(source.getClass().equals(target))
            return NO_PENALTY;
        // An object assignable to an interface costs nothing, whereas one assignable to a
        // superclass pays EXTENDS_PENALTY.
        if(target.isAssignableFrom(source.getClass())) {
            if(target.isInterface())
                return NO_PENALTY;
            else
                return EXTENDS_PENALTY;
        }
        if((target.equals(Character.class) || target.equals(Character.TYPE)) && (source instanceof String)) {
            String val = (String)source;
            return val.length() != 1 ? NO_CONVERSION : NO_PENALTY;
        }
        // Any non-null object can become a String through toString, which is why this test comes
        // before the numeric ones.
        if(target.equals(String.class))
            return TOSTRING_PENALTY;
        // Boxed numbers that fail the earlier tests end here, including Integer to int, because
        // int.class is not assignable from Integer.
        if(isNumber(source))
            return convertNumberPenalty((Number)source, target);
        if((source instanceof Boolean) && target.equals(Boolean.TYPE))
            return NO_PENALTY;
        if((source instanceof Character) && target.equals(Character.TYPE))
            return NO_PENALTY;
        else
            return NO_CONVERSION;    
    }


    /**
     * Performs the numeric conversion that convertNumberPenalty scores, throwing where that method
     * would return NO_CONVERSION. For example, 2.5 to Integer throws a truncation error, and 1e10
     * to Integer throws an overflow error.
     */
    protected Object convertNumber(Number source, Class target)
        throws ConversionException {
        if(target.equals(Double.class) || target.equals(Double.TYPE))
            return new Double(source.doubleValue());
        double val = source.doubleValue();
        if(target.equals(Float.class) || target.equals(Float.TYPE)) {
            if(overflows(val, -Float.MAX_VALUE, Float.MAX_VALUE))
                throw new ConversionException("Cannot convert " + source.floatValue() + " to Float (overflow)");
            else
                return new Float(source.floatValue());
        }
        // The check for fractions comes after Double and Float, so those keep fractions;
        // BigDecimal is exempt as well.
        if(!isIntegral(source) && !target.equals(BigDecimal.class)) // BigDecimal takes fractions too
            throw new ConversionException("Cannot convert " + source.doubleValue() + " to " + target + " (truncation)");
        if(target.equals(Long.class) || target.equals(Long.TYPE)) {
            if(overflows(val, Long.MIN_VALUE, Long.MAX_VALUE))
                throw new ConversionException("Cannot convert " + source.doubleValue() + " to Long (overflow)");
            else
                return new Long(source.longValue());
        }
        if(target.equals(Integer.class) || target.equals(Integer.TYPE)) {
            if(overflows(val, Integer.MIN_VALUE, Integer.MAX_VALUE))
                throw new ConversionException("Cannot convert " + source.doubleValue() + " to Integer (overflow)");
            else
                return new Integer(source.intValue());
        }
        if(target.equals(Short.class) || target.equals(Short.TYPE)) {
            if(overflows(val, Short.MIN_VALUE, Short.MAX_VALUE))
                throw new ConversionException("Cannot convert " + source.doubleValue() + " to Short (overflow)");
            else
                return new Short(source.shortValue());
        }
        if(target.equals(Byte.class) || target.equals(Byte.TYPE)) {
            if(overflows(val, Byte.MIN_VALUE, Byte.MAX_VALUE))
                throw new ConversionException("Cannot convert " + source.doubleValue() + " to Byte (overflow)");
            else
                return new Byte(source.byteValue());
        }
        if(target.equals(BigDecimal.class))
            return new BigDecimal(source.doubleValue());
        // The value passes through its decimal string form, so Long 5 becomes BigInteger 5.
        if(target.equals(BigInteger.class))
            return new BigDecimal(source.toString()).toBigInteger();
        else
            throw new ConversionException("Cannot convert " + source.doubleValue() + " to non-numeric type " + target);
    }


    /**
     * Builds a new array of the target component type by converting each element. A Hashtable is
     * accepted too, and null passes through as null.
     */
    protected Object convertArray(Object array, Class arrayClass)
        throws ConversionException {
        if(array == null)
            return null;
        Class arrClass = getArrayType(arrayClass);
        if(array instanceof Hashtable) {
            Hashtable ht = (Hashtable)array;
            int size = ht.size();
            Object newArr = Array.newInstance(arrClass, size);
            int i = 0;
            Enumeration keys = ht.keys();
            // The keys and elements enumerations are advanced together, pairing each key with the
            // element read in the same step.
            for(Enumeration e = ht.elements(); e.hasMoreElements();) {
                Object key = keys.nextElement();
                Object el = convert(e.nextElement(), arrClass);
                Object index;
                // An Integer key is used directly as the array index; any other key uses the
                // running count instead. Because the array has ht.size() slots, an Integer key
                // outside 0..size-1 makes the store throw ArrayIndexOutOfBoundsException.
                if(key instanceof Integer)
                    index = (Integer)key;
                else
                    index = i;
                i++;
                setArrayElement(newArr, ((Integer) (index)).intValue(), el, arrClass);
            }
            return newArr;
        }
        if(!array.getClass().isArray())
            throw new ConversionException("Cannon convert non-array " + array + " to array type.");
        int size = Array.getLength(array);
        Object newArr = Array.newInstance(arrClass, size);
        for(int i = 0; i < size; i++) {
            Object obj = Array.get(array, i);
            Object element = convert(obj, arrClass);
            setArrayElement(newArr, i, element, arrClass);
        }
        return newArr;
    }


    /**
     * Primitive arrays need the typed Array setters. Each element came from convert with the same
     * primitive target, so it is the matching wrapper and the cast holds.
     */
    private void setArrayElement(Object arr, int index, Object element, Class arrClass) {
        if(!arrClass.isPrimitive())
        {
            Array.set(arr, index, element);
            return;
        }
        if(arrClass.equals(Byte.TYPE))
            Array.setByte(arr, index, ((Byte)element).byteValue());
        else
        if(arrClass.equals(Integer.TYPE))
            Array.setInt(arr, index, ((Integer)element).intValue());
        else
        if(arrClass.equals(Short.TYPE))
            Array.setShort(arr, index, ((Short)element).shortValue());
        else
        if(arrClass.equals(Long.TYPE))
            Array.setLong(arr, index, ((Long)element).longValue());
        else
        if(arrClass.equals(Float.TYPE))
            Array.setFloat(arr, index, ((Float)element).floatValue());
        else
        if(arrClass.equals(Double.TYPE))
            Array.setDouble(arr, index, ((Double)element).doubleValue());
        else
        if(arrClass.equals(Boolean.TYPE))
            Array.setBoolean(arr, index, ((Boolean)element).booleanValue());
        else
        if(arrClass.equals(Character.TYPE))
            Array.setChar(arr, index, ((Character)element).charValue());
    }

    /**
     * Returns the source unchanged when it already fits the target. Otherwise it converts in
     * nearly the same order as convertPenalty and throws ConversionException where that method
     * would report NO_CONVERSION.
     */
    public Object convert(Object source, Class target)
        throws ConversionException {

        // For a primitive target, null becomes '\0', false or numeric zero; the numeric zero is
        // produced by converting Integer 0.
        if(source == null) {
            if(!target.isPrimitive())
                return null;
            if(target.equals(Character.TYPE))
                return new Character('\0');
            if(target.equals(Boolean.TYPE))
                return new Boolean(false);
            else
                return convertNumber(new Integer(0), target);
        }

        // if source is assignable to target, just use source
        if(target.isAssignableFrom(source.getClass()))
            return source;
        // Reached only when the source is not already assignable, so an array of the exact target
        // type is returned without being copied.
        if(target.isArray())
            return convertArray(source, target);

        if(target.equals(String.class))
            return source.toString();
        // A String converts only if it has exactly one character; "ab" or "" throws.
        if((target.equals(Character.class) || target.equals(Character.TYPE)) && (source instanceof String))
        {
            String val = (String)source;
            if(val.length() == 1)
                return new Character(val.charAt(0));
            else
                throw new ConversionException("Cannot convert String with more than one character to Character");
        }
        if(isNumber(source))
            return convertNumber((Number)source, target);
        // Boolean and Character reach only their primitive targets here; a Boolean requested as
        // Boolean.class was already returned by the assignability test.
        if((source instanceof Boolean) && target.equals(Boolean.TYPE))
            return new Boolean(((Boolean) source).booleanValue());
        if((source instanceof Character) && target.equals(Character.TYPE))
            return source;
        else
            throw new ConversionException("Cannot convert " + source + " of type [" + source.getClass() + "] to " + target);
    }


}
