package com.allavan.rastherandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging: a long press picks a row up, a copy of it follows
 * the finger, and on release the DropListener gets the old and the new position.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private int itemHeight;
	private int dragFrom = INVALID_POSITION;
	private Bitmap dragBitmap;
	private int dragY;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFrom = position;
				dragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(dragBitmap));
				dragY = view.getTop() + view.getHeight() / 2;
				invalidate();
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/**
	 * Row height in pixels: the list scrolls one row while a dragged row is held within half of
	 * it from the top or bottom edge.
	 */
	public void setItemHeight(int height) {
		itemHeight = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap != null) {
			dragY = (int) ev.getY();
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				if (dragY < itemHeight / 2) {
					smoothScrollBy(-itemHeight, 0);
				} else if (dragY > getHeight() - itemHeight / 2) {
					smoothScrollBy(itemHeight, 0);
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				dragBitmap = null;
				// Released above or below the rows: the first or last visible row.
				int to = pointToPosition(getWidth() / 2, dragY);
				if (to == INVALID_POSITION) {
					to = dragY < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
				}
				if (action == MotionEvent.ACTION_UP && dropListener != null && to != INVALID_POSITION) {
					dropListener.drop(dragFrom, to);
				}
			}
			invalidate();
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			canvas.drawBitmap(dragBitmap, 0, dragY - dragBitmap.getHeight() / 2, null);
		}
	}
}
