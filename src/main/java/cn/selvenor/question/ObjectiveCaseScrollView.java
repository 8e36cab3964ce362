/*
 * A ScrollView whose height is capped at five sevenths of the screen height, so its content
 * scrolls instead of growing the view past that.
 */
package cn.selvenor.question;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ScrollView;

public class ObjectiveCaseScrollView extends ScrollView {

	public ObjectiveCaseScrollView(Context context) {
		super(context);
	}

	public ObjectiveCaseScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 重新计算控件的宽高
        try {
            // This only works when the context is an Activity; any failure leaves the caller's
            // height spec unchanged. Example: a 1920-pixel-high display gives an AT_MOST limit of
            // 1371.
            Display display= ((Activity)getContext()).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int newHeigth = displayMetrics.heightPixels * 5 / 7;
            // 用最大的高度 继续测量
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeigth, 	MeasureSpec.AT_MOST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 这样进行测量，系统将会只会测量我们设置的大小。
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
