/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; the point shapes used.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE, POINT
}
