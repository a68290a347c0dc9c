/*
 * Check grade, where each constant's value equals its ordinal position.
 */
package com.allavan.rastherandroid.model;

public enum UnderTestResult {
	NONE(0), FAIL(1), WARN(2), OK(3);

	public int	value;

	private UnderTestResult(final int value) {
		this.value = value;
	}
}
