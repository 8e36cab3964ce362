/*
 * Lists the user's coupons, valid or expired depending on the int type passed in the fragment
 * arguments. onCreate reads the type, and onCreateView clears the shared couponList and requests
 * coupons with that type as isexpired. onJsonResponse parses the "list" array into Coupon objects
 * in that same list, then notifies the adapter built by createAdapter. The link to the
 * invalid-coupon screen is hidden when the type is 1.
 */
package cn.selvenor.pc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Coupon;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListFragment extends EmptyViewListFragment implements
		View.OnClickListener {

	private CouponAdapter adapter;
	/**
	 * Owned here and shared with the adapter, so adding to it and calling notifyDataSetChanged
	 * updates the rows.
	 */
	private ArrayList<Coupon> couponList = new ArrayList<Coupon>();
	private TextView invalidLink;
	private int type;

	public static CouponListFragment newInstance() {
		return newInstanceOfType(0);
	}

	/**
	 * newInstance uses type 0; type 1 hides the invalid link, and the value is sent to the server
	 * as isexpired.
	 */
	public static CouponListFragment newInstanceOfType(int couponType) {
		CouponListFragment f = new CouponListFragment();
		Bundle args = new Bundle();
		args.putInt("type", couponType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key falls back to 0.
		type = getArguments().getInt("type", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Cleared before each request so a recreated view does not append the same coupons again.
		couponList.clear();
		loadCoupons(type);
		invalidLink = (TextView) view
				.findViewById(R.id.tvInvalid_fragment_coupon);
		String src = getString(R.string.view_invalid_coupon_str,
				"<font color='#008EF5'>查看无效券</font>");
		invalidLink.setText(Html.fromHtml(src));
		invalidLink.setOnClickListener(this);
		if (type == 1) {
			invalidLink.setVisibility(View.GONE);
		}
		return view;
	}

	private void loadCoupons(int couponType) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("sessionid", App.getAccount(getActivity()).getSessionid());
		paramsMap.put("uid", App.getAccount(getActivity()).getUid());
		paramsMap.put("isexpired",String.valueOf(couponType));
		// Method id 0 routes the reply to case 0 of onJsonResponse.
		requestWithId("https://api2.app-host.example/Api/mycoupon_v2.ashx", paramsMap, 0);
	}

	@Override
	protected BaseAdapter createAdapter() {
		adapter = new CouponAdapter(getActivity(), couponList);
		return adapter;
	}

	@Override
	public void onClick(View v) {
		// The handler body is bracketed by onClickEventEnter and onClickEventExit; keep both on
		// every path through it.
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.tvInvalid_fragment_coupon:
			startActivity(new Intent(context, InvalidCouponAct.class));
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onJsonResponse(JSONObject response, int methodId) {
		JSONArray jsonArray;
		switch (methodId) {
		case 0:
			jsonArray = response.optJSONArray("list");
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.optJSONObject(i);
					Coupon coupon = new Coupon();
					// Each coupon takes the fragment's type, which CouponAdapter uses to choose
					// the valid or expired background.
					coupon.setCouponType(type);
					coupon.setCoupontype(jsonObj.optString("coupontype"));
					coupon.setTitle(jsonObj.optString("title"));
					coupon.setBanxing(jsonObj.optString("banxing"));
					coupon.setCouponid(jsonObj.optString("couponid"));
					coupon.setCourseid(jsonObj.optString("courseid"));
					coupon.setNeedamount(jsonObj.optString("needamount"));
					coupon.setPrice(jsonObj.optDouble("price"));
					coupon.setStarttime(jsonObj.optString("starttime"));
					coupon.setValidtime(jsonObj.optString("validtime"));
					couponList.add(coupon);
				}
			}
			// With no coupons, the account's stored list and the adapter are left unchanged.
			if (couponList.size() > 0) {
				App.getAccount(context).setCouponList(couponList);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

}
