/*
 * Shows a fixed bitmap as a small view that the user drags up and down inside its parent, kept
 * within the parent's bounds less the view's own margins. Each touch event is measured against the
 * raw screen position saved from the previous event. Each move repositions the view directly
 * through layout() and stores the new edges for the getters. onMeasure sizes the view to the
 * bitmap plus padding unless the parent imposes an exact size.
 */
package cn.selvenor.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.selvenor.R;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;

/**
 * 自定义悬浮按钮
 */
public class ObjectiveCaseMoveButton extends View {
	/**
	 * Raw screen coordinates of the previous touch event; because they are updated after every
	 * event, the first move of a gesture is measured from the ACTION_DOWN point.
	 */
	private int lastRawX;
	private int lastRawY;
	/**
	 * Edges set by the latest drag move; -1 means no drag move has happened yet.
	 */
	private int lastLeft = -1;
	private int lastRight = -1;
	private int lastTop = -1;
	private int lastBottom = -1;
	private Bitmap bitmap ;
	
	public int getLastLeft() {
		return lastLeft;
	}
	public int getLastRight() {
		return lastRight;
	}
	public int getLastTop() {
		return lastTop;
	}
	public int getLastBottom() {
		return lastBottom;
	}

	public ObjectiveCaseMoveButton(Context context) {
		super(context);
		bitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.objectivecase_movebutton);
	}

	public ObjectiveCaseMoveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bitmap = NBSBitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.objectivecase_movebutton);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 int rawX = (int) event.getRawX();
		 int rawY = (int) event.getRawY();
		 switch (event.getAction()) {
		 	case MotionEvent.ACTION_DOWN:
		 		break;
		 	case MotionEvent.ACTION_MOVE:
		 		int deltaX = rawX - lastRawX;
		 		int deltaY = rawY - lastRawY;
		 		// 只沿竖直方向移动，并限制在父容器内
		 		int left = getLeft();
		 		int right = getRight();
		 		// Only the vertical edges take the finger delta. Example: top 300 and a finger
		 		// moving from raw y 500 to raw y 540 gives a proposed top of 340.
		 		int top = getTop() + deltaY;
		 		int bottom = getBottom() + deltaY;
		 		int mLeft = 0;
		 		int mRight = 0;
		 		int mTop = 0;
		 		int mBottom = 0;
		 		if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
		 			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		 			mLeft = params.leftMargin;
		 			mRight = params.rightMargin;
		 			mTop = params.topMargin;
					mBottom = params.bottomMargin;
		 		}
		 		
		 		// Clamping needs the parent's size, so without a ViewGroup parent the move is
		 		// dropped. Example: parent height 1000, bottom margin 20, view height 100 and a
		 		// proposed bottom of 990 gives bottom 980 and top 880.
		 		if (getParent() != null && getParent() instanceof ViewGroup) {
		 			ViewGroup parent = (ViewGroup) getParent();
		 			int parentWidth = parent.getWidth();
		 			int parentHeight = parent.getHeight();
		 			
		 			if (left < mLeft) {
		 				left = mLeft;
		 				right = left + getWidth();
		 			}
		 			if (right > parentWidth - mRight) {
		 				right = parentWidth - mRight;
		 				left = right - getWidth();
		 			}
		 			if (top < mTop) {
		 				top = mTop;
		 				bottom = top + getHeight();
		 			}
		 			if (bottom > parentHeight - mBottom) {
		 				bottom = parentHeight - mBottom;
		 				top = bottom - getHeight();
		 			}
		 			layout(left, top, right, bottom);
		 			lastLeft = left;
		 			lastRight = right;
		 			lastTop = top;
		 			lastBottom = bottom;
		 		}
		 		break;
		 }
		 lastRawX = rawX;
		 lastRawY = rawY;
		 // Returning true for every action keeps the rest of the gesture coming to this view.
		 return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureSize(widthMeasureSpec, true), measureSize(heightMeasureSpec, false));
	}

	/**
	 * EXACTLY keeps the spec size; otherwise the wanted size is bitmap plus padding, capped by the
	 * spec under AT_MOST. Example: bitmap width 80, padding 10 on each side and AT_MOST 60 gives
	 * 60; UNSPECIFIED gives 100.
	 */
	private int measureSize(int measureSpec, boolean isWidth) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
		if (mode != MeasureSpec.EXACTLY) {
			int value = isWidth ? padding + bitmap.getWidth() : padding + bitmap.getHeight();
			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(value, size);
			} else {
				size = value;
			}
		}
		return size;
	}

}
