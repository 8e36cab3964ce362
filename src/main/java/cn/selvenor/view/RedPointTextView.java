/*
 * Draws a TextView and, after setShow(true), a red dot with a 5 dp radius near its right edge.
 */
package cn.selvenor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import util.DensityUtil;

/**
 * 
 * 右侧带红点的TextView类
 * 
 */
public class RedPointTextView extends TextView {
	// 默认不显示
	private boolean showRedPoint = false;

	public RedPointTextView(Context context) {
		super(context);
	}

	public RedPointTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 绘图
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (showRedPoint) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(Color.RED);
			float r = DensityUtil.dip2px(getContext(), 5.0f);
			// The dot is centered vertically, with its center 4 radii from the right edge, leaving
			// 3 radii of space. For example, r = 10 px on a 300 px wide view gives x = 260.
			canvas.drawCircle(canvas.getWidth() - r * 4, canvas.getHeight() / 2,
					r, p);
		}
	}

	public void setShow(boolean isShow) {
		showRedPoint = isShow;
		// postInvalidate lets setShow be called from any thread.
		postInvalidate();
	}
}
