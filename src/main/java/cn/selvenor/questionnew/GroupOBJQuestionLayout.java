/*
 * A LinearLayout that the user drags vertically by changing its top margin, which is kept between
 * the top of the parent and a 25 dp gap above the parent's bottom. onLayout records the parent's
 * height and the minimum gap once the parent reports a positive height, and onTouchEvent adds the
 * Y movement of each drag to the margin.
 */
package cn.selvenor.questionnew;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import util.DensityUtil;

public class GroupOBJQuestionLayout extends LinearLayout {

    private int lastRawY;
    private int minGap;
    private int parentHeight;

    public GroupOBJQuestionLayout(Context context) {
        super(context);
    }

    public GroupOBJQuestionLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupOBJQuestionLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Repeats on each layout until a positive parent height is read, since the parent can
        // still measure zero on early passes.
        if (parentHeight <= 0) {
            minGap = DensityUtil.dpToPx(getContext(), 25f);
            final ViewGroup parent = (ViewGroup) getParent();
            parentHeight = parent.getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int rawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                ViewGroup.MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
                // The new margin is the old margin plus the finger's raw Y movement since the last
                // event.
                int g = params.topMargin + rawY - lastRawY;
                if (g < 0)
                    g = 0;
                // Keeps at least minGap below the view's top edge. Example: parentHeight 1000 and
                // minGap 75 with g at 950 leave only 50, so g becomes 925.
                if (parentHeight >= 0 && parentHeight - g <= minGap)//底部最小间隙
                    g = parentHeight - minGap;

                params.topMargin = g;
                setLayoutParams(params);
                requestLayout();
                break;
        }
        // Updated on every action, including the down event, so the first move is measured from
        // where the touch began.
        lastRawY = rawY;
        // Consuming every event keeps the move events coming to this view.
        return true;
    }

}
