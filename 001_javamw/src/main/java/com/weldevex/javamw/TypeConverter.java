/*
 * Rates how well a value fits a target type and converts it.
 */
package com.weldevex.javamw;

public interface TypeConverter {
	int score(Object value, Class targetType);
	Object convert(Object value, Class targetType) throws ServerException;
}
