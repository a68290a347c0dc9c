/*
 * Marker annotation kept at runtime; GeneralExclusionStrategy reads it to leave annotated fields
 * or classes out of Gson processing.
 */
package com.allavan.rastherandroid.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD , ElementType.TYPE })
public @interface ExcludeFromJson {}
