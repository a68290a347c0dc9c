/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; settings are ignored, as nothing is drawn.
 */
package org.achartengine.renderer;

public class SimpleSeriesRenderer {

	public void setColor(int color) {
	}
}
