/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; keeps its points sorted by x, as the library does.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XYSeries {

	private String title;
	private List<Double> xs = new ArrayList<Double>();
	private List<Double> ys = new ArrayList<Double>();
	private double maxY = -Double.MAX_VALUE;

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * A point whose x is already taken moves right by 1e-12 (at least one step of x's precision)
	 * until its x is free, so points sharing an x are all kept.
	 */
	public synchronized void add(double x, double y) {
		int i;
		while ((i = Collections.binarySearch(xs, x)) >= 0) {
			x += Math.max(1e-12, Math.ulp(x));
		}
		xs.add(-i - 1, x);
		ys.add(-i - 1, y);
		maxY = Math.max(maxY, y);
	}

	public synchronized void clear() {
		xs.clear();
		ys.clear();
		maxY = -Double.MAX_VALUE;
	}

	public synchronized int getItemCount() {
		return xs.size();
	}

	public synchronized double getX(int index) {
		return xs.get(index);
	}

	public synchronized double getY(int index) {
		return ys.get(index);
	}

	/**
	 * Largest y added since creation or the last clear; -Double.MAX_VALUE when empty.
	 */
	public synchronized double getMaxY() {
		return maxY;
	}
}
