/*
 * Routes content through a lazily created SlidingMenu: the first setContentView installs the menu
 * as the activity's real content view, and each later setContentView only replaces the children of
 * its above frame, while setBehindContentView fills the behind frame. setBehindContentView does
 * not install the menu, so nothing appears until some setContentView has run.
 */
package slidingmenu;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带侧滑菜单的Activity：内容和菜单（behind）都放在同一个SlidingMenu中。
 */
public class SlidingActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean menuAttached = false;

	/**
	 * The flag makes super.setContentView run only once per activity; later calls just swap the
	 * above frame's children.
	 */
	private void attachSlidingMenu() {
		if (!menuAttached) {
			menuAttached = true;
			super.setContentView(getSlidingMenu());
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		attachSlidingMenu();
		ViewGroup above = getSlidingMenu().getAboveFrame();
		above.removeAllViews();
		getLayoutInflater().inflate(layoutResID, above, true);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		attachSlidingMenu();
		ViewGroup above = getSlidingMenu().getAboveFrame();
		above.removeAllViews();
		above.addView(view, params);
	}

	/**
	 * 设置侧滑菜单的布局
	 */
	public void setBehindContentView(int layoutResID) {
		ViewGroup behind = getSlidingMenu().getBehindFrame();
		behind.removeAllViews();
		getLayoutInflater().inflate(layoutResID, behind, true);
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	@Override
	public void onBackPressed() {
		if (slidingMenu != null && slidingMenu.isMenuShowing()) {
			// An open menu is closed and the back press consumed; only a closed menu lets back
			// reach the activity.
			slidingMenu.b();
			return;
		}
		super.onBackPressed();
	}
}
