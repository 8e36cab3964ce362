/*
 * A GridView that measures to the full height of its rows and ignores move events, so it can sit
 * inside a scrolling parent.
 */
package cn.selvenor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class ReportGridView extends GridView {

	public ReportGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReportGridView(Context context) {
		super(context);
	}

	public ReportGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// 按最大高度测量，使所有条目完全展开
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	        
	        // MeasureSpec keeps the size in 30 bits, so shifting right by 2 gives the largest size
	        // AT_MOST can carry.
	        int expandSpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE >> 2 , MeasureSpec.AT_MOST );  
	        super.onMeasure(widthMeasureSpec, expandSpec);  
	}
	
	// 屏蔽滑动事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallowing move events stops the grid from scrolling. Down and up events still reach it,
		// so item clicks keep working.
		if(ev.getAction()==MotionEvent.ACTION_MOVE){
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

}
