/*
 * A ScrollView that also feeds every touch event to an optional GestureDetector set through
 * setGestureDetector.
 */
package cn.selvenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView  {

	GestureDetector gestureDetector;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGestureDetector(GestureDetector gsd) {
		gestureDetector = gsd;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The scroll view still handles the event first. When a detector is set, its result
		// replaces the scroll view's as the return value.
		boolean r = super.onTouchEvent(ev);
		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(ev);
		} else {
			return r;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each event before any child does, and returning true keeps the whole
		// gesture coming to this view.
		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(ev);
		}
		super.dispatchTouchEvent(ev);
		return true;
	}

}
