/*
 * Plain stand-in for AChartEngine (org.achartengine, Apache-2.0), which the Maven registry does not
 * serve. Only the members this app calls; a plain View that draws nothing.
 */
package org.achartengine;

import android.content.Context;
import android.view.View;

public class GraphicalView extends View {

	public GraphicalView(Context context) {
		super(context);
	}

	/**
	 * May be called from any thread, like the library's.
	 */
	public void repaint() {
		postInvalidate();
	}
}
