/*
 * A ViewPager that records the bounds from its last layout pass for the getters, and that keeps
 * its parent from intercepting touches while it has more than one child. In that case a touch
 * whose up or cancel point is exactly its down point is consumed without reaching the pager. Every
 * other event is passed to the pager and reported as handled.
 */
package cn.selvenor.question;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ObjectiveCaseViewPager extends ViewPager {
	private PointF downPoint = new PointF();
	private PointF currentPoint = new PointF();
	
	private int left,top,right,bottom;
	
	public int getMleft() {
		return left;
	}

	public int getMtop() {
		return top;
	}

	public int getMright() {
		return right;
	}

	public int getMbottom() {
		return bottom;
	}

	public ObjectiveCaseViewPager(Context context) {
		super(context);
	}

	public ObjectiveCaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
		super.onLayout(changed, l, t, r, b);
		}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With at most one child there is nothing to page, so the default behavior applies,
		// including parent interception.
		if(getChildCount() <= 1){
			return super.onTouchEvent(ev);
		}
		currentPoint.x = ev.getX();
		currentPoint.y = ev.getY();
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			//记录按下的坐标
			downPoint.x = ev.getX();
			downPoint.y = ev.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		if(ev.getAction() == MotionEvent.ACTION_MOVE){
            getParent().requestDisallowInterceptTouchEvent(true);
		}
		
		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
			// Interception is allowed again as soon as the gesture ends, before the tap check, so
			// the early return for a tap still releases the parent.
			getParent().requestDisallowInterceptTouchEvent(false);
			// 按下与抬起位置相同时，不交给 ViewPager 处理
			if(downPoint.x == currentPoint.x && downPoint.y == currentPoint.y){ 
				return true;
			}
		}
		super.onTouchEvent(ev);
		return true;
	}
}
