/*
 * Hosts a coupon list fragment created with type 1 inside a shared list layout. The title fragment
 * gets the invalid-coupon heading and the layout's tab bar is hidden. The content fragment is
 * added only when the container is empty.
 */
package cn.selvenor.pc;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 无效优惠券
 */
public class InvalidCouponAct extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_list_fragment);

		showCouponList();
	}

	/**
	 * 显示优惠券列表
	 */
	private void showCouponList() {
		TitleBackFragment title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_title_act_list_fragment);
		// The title fragment is optional here; without it the heading is simply skipped.
		if (null != title) {
			title.setTitleText("无效优惠券");
		}
		findViewById(R.id.act_list_fragment_tab_layout).setVisibility(View.GONE);
		// After recreation the fragment manager restores the earlier fragment into this container,
		// so adding unconditionally would stack a second list.
		if (getSupportFragmentManager().findFragmentById(R.id.layoutContent_act_list_fragment) == null) {
			CouponListFragment couponListFragment = CouponListFragment.newInstanceOfType(1);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.layoutContent_act_list_fragment, couponListFragment);
			transaction.commit();
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		NBSEventTraceEngine.onClickEventExit();
	}
}
