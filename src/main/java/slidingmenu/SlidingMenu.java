/*
 * Opens a side menu by shifting the upper frame right with setTranslationX instead of relaying out
 * views, uncovering the menu frame beneath on the left. The menuShowing flag ties the parts
 * together: a() sets it, shows the menu and applies the shift; b() clears it, removes the shift
 * and hides the menu; onSizeChanged reapplies the shift for a new width. While open, touches on
 * the still-visible strip of content are taken by this view, and a release there closes the menu.
 */
package slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：底层为菜单（behind），上层为内容（above）。
 * 打开菜单时内容向右移开，露出左侧菜单；点击露出的内容边缘收起菜单。
 */
public class SlidingMenu extends FrameLayout {

	/** 上层内容的触摸模式：边缘滑动 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 上层内容的触摸模式：全屏滑动 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 上层内容的触摸模式：不响应滑动 */
	public static final int TOUCHMODE_NONE = 2;

	private FrameLayout behindFrame;
	private FrameLayout aboveFrame;
	private boolean menuShowing = false;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	/** 菜单打开时内容仍露出的宽度(dp) */
	private int aboveOffsetDp = 60;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		behindFrame = new FrameLayout(context);
		aboveFrame = new FrameLayout(context);
		addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Hidden until a() runs; an invisible frame neither draws nor receives touches.
		behindFrame.setVisibility(View.INVISIBLE);
	}

	/** 菜单容器 */
	public FrameLayout getBehindFrame() {
		return behindFrame;
	}

	/** 内容容器 */
	public FrameLayout getAboveFrame() {
		return aboveFrame;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * 显示菜单
	 */
	public void a() {
		menuShowing = true;
		behindFrame.setVisibility(View.VISIBLE);
		layoutAbove();
	}

	/**
	 * 显示内容（收起菜单）
	 */
	public void b() {
		menuShowing = false;
		aboveFrame.setTranslationX(0);
		behindFrame.setVisibility(View.INVISIBLE);
	}

	public void toggle() {
		if (menuShowing) {
			b();
		} else {
			a();
		}
	}

	private void layoutAbove() {
		if (menuShowing) {
			aboveFrame.setTranslationX(getBehindWidth());
		}
	}

	private int getBehindWidth() {
		int width = getWidth();
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		// Example: 1080 px wide at density 3 gives an offset of 180 px, so content shifts by 900
		// px and a 180 px strip stays. Before the first layout getWidth is 0, and the screen width
		// is used instead.
		int offset = (int) (aboveOffsetDp * getResources().getDisplayMetrics().density);
		return Math.max(0, width - offset);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutAbove();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 菜单打开时，拦截落在露出内容上的触摸，用于收起菜单
		if (menuShowing && ev.getX() >= aboveFrame.getTranslationX()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Consumes every event in the strip, ACTION_DOWN included so the gesture continues here,
		// and closes the menu only on ACTION_UP.
		if (menuShowing && ev.getX() >= aboveFrame.getTranslationX()) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				b();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
