/*
 * Title-bar fragment that inflates its layout and binds four views: a left back button, a home
 * icon, a centre title and a right action text. It exposes setters and getters for them, and both
 * left views trigger the host activity's back press. Every setter touches views bound in
 * onCreateView, so that method must have run first. The several getters for the right side all
 * return the same action view.
 */
package cn.selvenor.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvenor.R;

/**
 * 标题栏：左侧返回按钮、中间标题、右侧操作按钮
 */
public class TitleHomeFragment extends Fragment {

	private View rootView;
	private TextView backButton;
	private ImageView homeButton;
	private TextView titleView;
	private TextView actionView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_title_home, container, false);
		backButton = (TextView) rootView.findViewById(R.id.title_bar_menu_btn);
		homeButton = (ImageView) rootView.findViewById(R.id.title_home_btn);
		titleView = (TextView) rootView.findViewById(R.id.title_bar_name);
		actionView = (TextView) rootView.findViewById(R.id.title_home_action);
		// 返回按钮与系统返回键一致
		View.OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
			}
		};
		backButton.setOnClickListener(backListener);
		homeButton.setOnClickListener(backListener);
		return rootView;
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	public void setTitle(String title) {
		setTitleText(title);
	}

	public void setTitle(int resId) {
		titleView.setText(resId);
	}

	/** 同setTitleText */
	public void b(String title) {
		setTitleText(title);
	}

	public void setBackText(String text) {
		backButton.setText(text);
	}

	public void setBackIcon(int drawableRes) {
		backButton.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
	}

	public View getBackButton() {
		return backButton;
	}

	public void setBackVisible(boolean visible) {
		backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * setLeftButtonVisibility and setMenuButtonVisibility both act on the same left view (the
	 * title_bar_menu_btn view), so either can be used.
	 */
	public void setLeftButtonVisibility(int visibility) {
		backButton.setVisibility(visibility);
	}

	public void setMenuButtonVisibility(int visibility) {
		backButton.setVisibility(visibility);
	}

	public void setHomeButtonVisibility(int visibility) {
		homeButton.setVisibility(visibility);
	}

	public void setRightButtonVisibility(int visibility) {
		actionView.setVisibility(visibility);
	}

	public void setActionVisibility(int visibility) {
		actionView.setVisibility(visibility);
	}

	/**
	 * 右侧操作按钮
	 */
	public View getActionView() {
		return actionView;
	}

	public View getTitleActionView() {
		return actionView;
	}

	public View getRightView() {
		return actionView;
	}

	/** 同getRightView */
	public View c() {
		return actionView;
	}

	/** 同getRightView */
	public View helper() {
		return actionView;
	}

	public TextView getActionTextView() {
		return actionView;
	}

	public TextView getRightTextView() {
		return actionView;
	}

	/**
	 * Setting a listener also makes the action view visible, so callers need not call
	 * setActionVisibility separately.
	 */
	public void setActionClickListener(View.OnClickListener listener) {
		actionView.setOnClickListener(listener);
		actionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Text is set first, then the listener is attached and the view shown.
	 */
	public void setActionButton(View.OnClickListener listener, String text) {
		actionView.setText(text);
		setActionClickListener(listener);
	}

	/**
	 * 切换夜间/白天模式的标题栏颜色
	 */
	public void applyNightMode(boolean night) {
		// The root background is colored only when the view has been inflated; the three text
		// views all get the same color, the night text color or white.
		if (rootView != null) {
			rootView.setBackgroundColor(getResources().getColor(night ? R.color.title_bg_night : R.color.title_bg));
		}
		int textColor = getResources().getColor(night ? R.color.text_night : R.color.white);
		titleView.setTextColor(textColor);
		backButton.setTextColor(textColor);
		actionView.setTextColor(textColor);
	}
}
