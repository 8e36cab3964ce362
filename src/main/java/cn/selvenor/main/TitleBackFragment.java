/*
 * A title bar that reuses TitleHomeFragment and sets a back label and back icon after its activity
 * is created.
 */
package cn.selvenor.main;

import android.os.Bundle;

import cn.selvenor.R;

/**
 * 标题栏（默认有一个返回按钮）
 * 
 */
public class TitleBackFragment extends TitleHomeFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setBackText("返回");
		setBackIcon(R.drawable.bkw_back_selector);
	}
}
