/*
 * Sort options, each holding its text; NONE holds an empty string.
 */
package com.allavan.rastherandroid.utils;

public enum SelectOrderBy {
	
	NONE(""),ASC("asc"),DESC("desc");

    private String value;

    private SelectOrderBy(String value){

        this.value = value;
    }

    public String value() {

        return value;
    }
}
