/*
 * Mutable int box whose public field can be changed in place.
 */
package com.weldevex.javamw;

public class IntHolder {
	public IntHolder(int i){
		value=i;
	}
	public int value;
}
