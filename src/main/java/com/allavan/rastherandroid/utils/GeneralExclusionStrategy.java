/*
 * Gson exclusion strategy that skips any class or field carrying ExcludeFromJson. It only takes
 * effect once registered with a Gson builder.
 */
package com.allavan.rastherandroid.utils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GeneralExclusionStrategy implements ExclusionStrategy{

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
        return clazz.getAnnotation(ExcludeFromJson.class) != null;
	}

	@Override
	public boolean shouldSkipField(FieldAttributes field) {
        return field.getAnnotation(ExcludeFromJson.class) != null;
	}

}
