/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; holds the series.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	private List<XYSeries> series = new ArrayList<XYSeries>();

	public synchronized void addSeries(XYSeries xySeries) {
		series.add(xySeries);
	}

	public synchronized void clear() {
		series.clear();
	}
}
