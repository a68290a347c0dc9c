/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; settings are ignored, as nothing is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

/**
 * Every setter here discards its value, and there are no getters. AChartEngine's class stores each
 * setting and reads it back when drawing.
 */
public class XYMultipleSeriesRenderer {

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setPanLimits(double[] panLimits) {
	}

	public void setMargins(int[] margins) {
	}

	public void setChartTitleTextSize(float textSize) {
	}

	public void setLabelsTextSize(float textSize) {
	}

	public void setPointSize(float size) {
	}

	public void setChartTitle(String title) {
	}

	public void setXAxisMin(double min) {
	}

	public void setXAxisMax(double max) {
	}

	public void setYAxisMin(double min) {
	}

	public void setYAxisMax(double max) {
	}

	public void setAxesColor(int color) {
	}

	public void setLabelsColor(int color) {
	}

	public void setGridColor(int color) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setYLabels(int yLabels) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setMarginsColor(int color) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}
}
