package com.weldevex.javamw;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

// Converts values between Java types and rates how costly such a conversion is.
public class DefaultConverter implements TypeConverter {

    public static int HASH_TO_ARRAY_PENALTY = 800;
    public static int NULL_TO_PRIMITIVE_PENALTY = 1;


    // Class references, resolved lazily on first use.

    static Class numberClass;
    static Class booleanClass;
    static Class characterClass;
    static Class doubleClass;
    static Class floatClass;
    static Class integerClass;
    static Class bigDecimalClass;
    static Class bigIntegerClass;

    static Class longClass;
    static Class shortClass;
    static Class byteClass;
    static Class stringClass;

    protected boolean isPrimitiveType(Class cl) {
        return cl.isPrimitive()
                || (((numberClass == null) ? (numberClass = classForName("java.lang.Number")):numberClass)).isAssignableFrom(cl)
                || cl.equals( ((booleanClass == null) ? (booleanClass = classForName("java.lang.Boolean")):booleanClass) )
                || cl.equals( ((characterClass == null) ? (characterClass = classForName("java.lang.Character")):characterClass) )
            ;
    }


    private Class getArrayType(Class clsType) {
        try {
            if(clsType.isArray() == false)
                throw new IllegalArgumentException("Class is not an array type.");
            String clsName = clsType.getName();
            if(clsName.charAt(1) == '[')
                return Class.forName(clsName.substring(1));
            else {
                int len = clsName.length();
                Class arrClass = null;
                switch(clsName.charAt(1))
                {
                    case 73: // 'I'
                        arrClass = Integer.TYPE;
                        break;

                    case 90: // 'Z'
                        arrClass = Boolean.TYPE;
                        break;

                    case 66: // 'B'
                        arrClass = Byte.TYPE;
                        break;

                    case 67: // 'C'
                        arrClass = Character.TYPE;
                        break;

                    case 68: // 'D'
                        arrClass = Double.TYPE;
                        break;

                    case 70: // 'F'
                        arrClass = Float.TYPE;
                        break;

                    case 74: // 'J'
                        arrClass = Long.TYPE;
                        break;

                    case 83: // 'S'
                        arrClass = Short.TYPE;
                        break;

                    case 76: // 'L'
                        clsName = clsName.substring(2, len - 1);
                        arrClass = Class.forName(clsName);
                        break;
                }
                return arrClass;
            }
        }
        catch(ClassNotFoundException _ex) {
            return null;
        }
    }



    protected boolean isNumber(Object obj) {
        return (obj instanceof Number) && !(obj instanceof BigDecimal) && !(obj instanceof BigInteger);
    }


    // NaN counts as overflowing
    protected boolean overflows(double val, double min, double max) {
        return !(val >= min) || !(val <= max);
    }


    protected boolean isIntegral(Number num) {
        double d = num.doubleValue();
        return d == Math.rint(d);
    }


    protected int convertNumberPenalty(Number source, Class target) {
        if(target.equals( ((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")):doubleClass) ) || target.equals(Double.TYPE))
            return 6;
        if(target.equals( ((floatClass == null) ? (floatClass = classForName("java.lang.Float")):floatClass) ) || target.equals(Float.TYPE)) {
            double val = source.floatValue();
            if(overflows(val, -Float.MAX_VALUE, Float.MAX_VALUE))
                return -1;
            return source.getClass().equals( ((integerClass == null) ? (integerClass = classForName("java.lang.Integer")):integerClass) ) || source.getClass().equals(Integer.TYPE) ? 6 : 2;
        }
        if(target.equals( ((bigDecimalClass == null) ? (bigDecimalClass = classForName("java.math.BigDecimal")):bigDecimalClass) ) && (source instanceof Number))
            return 0;
        if(target.equals( ((bigIntegerClass == null) ? (bigIntegerClass = classForName("java.math.BigInteger")):bigIntegerClass) ) && (source instanceof Number) && isIntegral(source))
            return 0;
        if(!isIntegral(source))
            return -1;
        if(target.equals( ((longClass == null) ? (longClass = classForName("java.lang.Long")):longClass) ) || target.equals(Long.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Long.MIN_VALUE, Long.MAX_VALUE))
                return -1;
            return 2;
        }
        if(target.equals( ((integerClass == null) ? (integerClass = classForName("java.lang.Integer")):integerClass) ) || target.equals(Integer.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Integer.MIN_VALUE, Integer.MAX_VALUE))
                return -1;
            return 3;
        }
        if(target.equals( ((shortClass == null) ? (shortClass = classForName("java.lang.Short")):shortClass) ) || target.equals(Short.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Short.MIN_VALUE, Short.MAX_VALUE))
                return -1;
            return 3;
        }
        if(target.equals( ((byteClass == null) ? (byteClass = classForName("java.lang.Byte")):byteClass) ) || target.equals(Byte.TYPE)) {
            double val = source.doubleValue();
            if(overflows(val, Byte.MIN_VALUE, Byte.MAX_VALUE))
                return -1;
            return 4;
        } else {
            return -1;
        }
    }


    protected int convertArrayPenalty(Object array, Class arrayClass) {
        if(array == null)
            return 0;
        if(array instanceof Hashtable)
            return HASH_TO_ARRAY_PENALTY;
        if(!array.getClass().isArray())
            return -1;
        Class arrClass = getArrayType(arrayClass);
        int penalty = 0;
        for(int i = 0; i < Array.getLength(array); i++) {
            Object obj = Array.get(array, i);
            int p2 = convertPenalty(obj, arrClass);
            if(p2 == -1)
                return -1;
            if(p2 > penalty)
                penalty = p2;
        }
        return penalty;
    }


    public int convertPenalty(Object source, Class target) {
        if(source == null) {
            if(!target.isPrimitive())
                return 0;
            else
                return NULL_TO_PRIMITIVE_PENALTY;
        }
        if(target.isArray())
            return convertArrayPenalty(source, target);
        if(source.getClass().equals(target))
            return 0;
        if(target.isAssignableFrom(source.getClass())) {
            if(target.isInterface())
                return 0;
            else
                return 2;
        }
        if((target.equals( ((characterClass == null) ? (characterClass = classForName("java.lang.Character")):characterClass) ) || target.equals(Character.TYPE)) && (source instanceof String)) {
            String val = (String)source;
            return val.length() != 1 ? -1 : 0;
        }
        if(target.equals( ((stringClass == null) ? (stringClass = classForName("java.lang.String")):stringClass) ))
            return 1000;
        if(isNumber(source))
            return convertNumberPenalty((Number)source, target);
        if((source instanceof Boolean) && target.equals(Boolean.TYPE))
            return 0;
        if((source instanceof Character) && target.equals(Character.TYPE))
            return 0;
        else
            return -1;    
    }


    protected Object convertNumber(Number source, Class target)
        throws ConversionException {
        if(target.equals( ((doubleClass == null) ? (doubleClass = classForName("java.lang.Double")):doubleClass) ) || target.equals(Double.TYPE))
            return new Double(source.doubleValue());
        double val = source.doubleValue();
        if(target.equals( ((floatClass == null) ? (floatClass = classForName("java.lang.Float")):floatClass) ) || target.equals(Float.TYPE)) {
            if(overflows(val, -Float.MAX_VALUE, Float.MAX_VALUE))
                throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.floatValue()).append(" to Float (overflow)").toString());
            else
                return new Float(source.floatValue());
        }
        if(!isIntegral(source) && !target.equals(BigDecimal.class)) // BigDecimal takes fractions too
            throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to ").append(target).append(" (truncation)").toString());
        if(target.equals( ((longClass == null) ? (longClass = classForName("java.lang.Long")):longClass) ) || target.equals(Long.TYPE)) {
            if(overflows(val, Long.MIN_VALUE, Long.MAX_VALUE))
                throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to Long (overflow)").toString());
            else
                return new Long(source.longValue());
        }
        if(target.equals( ((integerClass == null) ? (integerClass = classForName("java.lang.Integer")):integerClass) ) || target.equals(Integer.TYPE)) {
            if(overflows(val, Integer.MIN_VALUE, Integer.MAX_VALUE))
                throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to Integer (overflow)").toString());
            else
                return new Integer(source.intValue());
        }
        if(target.equals( ((shortClass == null) ? (shortClass = classForName("java.lang.Short")):shortClass) ) || target.equals(Short.TYPE)) {
            if(overflows(val, Short.MIN_VALUE, Short.MAX_VALUE))
                throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to Short (overflow)").toString());
            else
                return new Short(source.shortValue());
        }
        if(target.equals( ((byteClass == null) ? (byteClass = classForName("java.lang.Byte")):byteClass) ) || target.equals(Byte.TYPE)) {
            if(overflows(val, Byte.MIN_VALUE, Byte.MAX_VALUE))
                throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to Byte (overflow)").toString());
            else
                return new Byte(source.byteValue());
        }
        if(target.equals( ((bigDecimalClass == null) ? (bigDecimalClass = classForName("java.math.BigDecimal")):bigDecimalClass) ))
            return new BigDecimal(source.doubleValue());
        if(target.equals( ((bigIntegerClass == null) ? (bigIntegerClass = classForName("java.math.BigInteger")):bigIntegerClass) ))
            return new BigDecimal(source.toString()).toBigInteger();
        else
            throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source.doubleValue()).append(" to non-numeric type ").append(target).toString());
    }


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
            for(Enumeration e = ht.elements(); e.hasMoreElements();) {
                Object key = keys.nextElement();
                Object el = convert(e.nextElement(), arrClass);
                Object index;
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
            throw new ConversionException((new StringBuffer()).append("Cannon convert non-array ").append(array).append(" to array type.").toString());
        int size = Array.getLength(array);
        Object newArr = Array.newInstance(arrClass, size);
        for(int i = 0; i < size; i++) {
            Object obj = Array.get(array, i);
            Object element = convert(obj, arrClass);
            setArrayElement(newArr, i, element, arrClass);
        }
        return newArr;
    }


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

    public Object convert(Object source, Class target)
        throws ConversionException {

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
        if(target.isArray())
            return convertArray(source, target);

        if(target.equals( ((stringClass == null) ? (stringClass = classForName("java.lang.String")):stringClass) ))
            return source.toString();
        if((target.equals( ((characterClass == null) ? (characterClass = classForName("java.lang.Character")):characterClass) ) || target.equals(Character.TYPE)) && (source instanceof String))
        {
            String val = (String)source;
            if(val.length() == 1)
                return new Character(val.charAt(0));
            else
                throw new ConversionException("Cannot convert String with more than one character to Character");
        }
        if(isNumber(source))
            return convertNumber((Number)source, target);
        if((source instanceof Boolean) && target.equals(Boolean.TYPE))
            return new Boolean(((Boolean) source).booleanValue());
        if((source instanceof Character) && target.equals(Character.TYPE))
            return source;
        else
            throw new ConversionException((new StringBuffer()).append("Cannot convert ").append(source).append(" of type [").append(source.getClass()).append("] to ").append(target).toString());
    }


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
