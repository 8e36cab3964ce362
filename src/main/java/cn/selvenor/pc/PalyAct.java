/*
 * Payment screen that shows the order number and amount; the pay button asks the server for WeChat
 * pay parameters, and recharge mode leaves out the order fields. On a response with a prepay id,
 * it stores the order guid and recharge flag in default preferences. It then sends a PayReq built
 * from the response fields through wxApi.
 */
package cn.selvenor.pc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 支付页面（微信支付）
 * @描述 订单支付：参数 orderid、orderguid、orderprice（应付金额，两位小数的字符串）、isSingleBuy；
 * 账户充值：参数 accountRecharge=true、orderprice（充值金额）。
 * 向服务器获取微信支付参数后调起微信，支付结果由 wxapi.WXPayEntryActivity 处理，
 * 是否支付成功以服务器和微信为准，本页面不做任何到账处理。
 */
public class PalyAct extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_PAY_PARAMS = 0;

	private String orderId;                                     // 订单编号（参数：传入）
	private String orderGuid;                                   // 订单guid（参数：传入）
	private String orderPrice;                                  // 应付金额（参数：传入）
	private boolean accountRecharge;                            // 是否为账户充值

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_paly);
		orderId = getIntent().getStringExtra("orderid");
		orderGuid = getIntent().getStringExtra("orderguid");
		orderPrice = getIntent().getStringExtra("orderprice");
		accountRecharge = getIntent().getBooleanExtra("accountRecharge", false);
		initViews();
	}

	private void initViews() {
		TitleBackFragment titleFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_act_paly);
		if (titleFragment != null) {
			titleFragment.setTitleText(accountRecharge ? "账户充值" : "订单支付");
		}
		TextView orderIdText = (TextView) findViewById(R.id.tvOrderId_act_paly);
		// The order number row is hidden for a recharge or when no order id was passed.
		if (accountRecharge || TextUtils.isEmpty(orderId)) {
			orderIdText.setVisibility(View.GONE);
		} else {
			orderIdText.setText(String.format("订单编号：%s", orderId));
		}
		TextView priceText = (TextView) findViewById(R.id.tvPrice_act_paly);
		// orderPrice is shown as passed, with no reformatting.
		priceText.setText(String.format(accountRecharge ? "充值金额：%s元" : "您需付款：%s元", orderPrice));
		findViewById(R.id.btnPay_act_paly).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.btnPay_act_paly:
			loadPayParams();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 获取微信支付参数（充值时由服务器生成充值订单）
	 */
	private void loadPayParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		// totalprice is the same string shown on screen; a recharge adds only recharge=1, while an
		// order adds recharge=0 plus the order guid and id.
		params.put("totalprice", orderPrice);
		if (accountRecharge) {
			params.put("recharge", "1");
		} else {
			params.put("recharge", "0");
			params.put("orderguid", orderGuid);
			params.put("orderid", orderId);
		}
		requestData("https://api2.edu-app.example/Api/getwxpayparameter.ashx", params, REQUEST_PAY_PARAMS);
	}

	@Override
	protected void onJsonResponse(JSONObject json, int requestCode) {
		switch (requestCode) {
		case REQUEST_PAY_PARAMS:
			// Without a prepayid the server gave no usable parameters, so a toast is shown and
			// WeChat is not called.
			if (TextUtils.isEmpty(json.optString("prepayid"))) {
				showToast("获取支付信息失败，请稍后重试");
				break;
			}
			// 充值订单由服务器生成
			String guid = json.optString("orderguid");
			if (TextUtils.isEmpty(guid)) {
				// Falls back to the guid passed in when the response has none, as for an existing
				// order; a null result is stored as an empty string.
				guid = orderGuid;
			}
			// 微信支付回调页面（WXPayEntryActivity）读取订单guid和充值标记
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The preferences are committed before sendReq, so they are in place when the payment
			// result comes back.
			prefs.edit().putString("orderguid", guid == null ? "" : guid)
					.putBoolean("flag", accountRecharge).commit();

			PayReq req = new PayReq();
			// Each PayReq field is copied from the matching response key; a missing key becomes an
			// empty string through optString.
			req.appId = json.optString("appid");
			req.partnerId = json.optString("partnerid");
			req.prepayId = json.optString("prepayid");
			req.nonceStr = json.optString("noncestr");
			req.timeStamp = json.optString("timestamp");
			req.packageValue = json.optString("package");
			req.sign = json.optString("sign");
			wxApi.sendReq(req);
			break;
		}
	}
}
