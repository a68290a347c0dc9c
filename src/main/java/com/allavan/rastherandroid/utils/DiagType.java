/*
 * Four diagnostic modes, each with a fixed public integer code from 0 to 3.
 */
package com.allavan.rastherandroid.utils;

public enum DiagType{
	
	DIAG(0),UNDER(1),JUST_CONNECT(2),FUNCTION(3);
	
	public int value;
	
	DiagType(int value){
		this.value = value;
	}
}
