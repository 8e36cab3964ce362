/*
 * Logs in with a mobile number and an SMS code. The send button validates the number, requests a
 * code and starts a one-second countdown that keeps the button disabled. The login button sends
 * the number, the code and device parameters. A login response is parsed as the account, saved
 * along with the login preferences, and returned to the caller before the activity finishes.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import util.KeyboardUtil;
import util.RequestParams2;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Account;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 短信验证码登录。登录成功后返回 RESULT_OK，isLogin=true（账号已保存）。
 */
public class SmsLoginAct extends BaseActivity implements View.OnClickListener {

	private static final int SEND_CODE_REQUEST = 0;
	private static final int LOGIN_REQUEST = 1;

	private EditText mobileInput;
	private EditText codeInput;
	private TextView sendCodeButton;

	private int countdownSeconds = 60;
	private Handler countdownHandler = new Handler();
	/**
	 * Each run lowers the counter by one and reschedules itself a second later, until the counter
	 * reaches zero and the button is re-enabled with its normal label.
	 */
	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			countdownSeconds = countdownSeconds - 1;
			if (countdownSeconds <= 0) {
				sendCodeButton.setEnabled(true);
				sendCodeButton.setText(R.string.sms_login_get_code);
			} else {
				sendCodeButton.setEnabled(false);
				sendCodeButton.setText(String.format("请稍候(%ss)", countdownSeconds));
				countdownHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_sms_login);
		TitleHomeFragment fragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		if (fragment != null) {
			fragment.setTitleText("短信登录");
		}
		mobileInput = (EditText) findViewById(R.id.et_sms_login_mobile);
		codeInput = (EditText) findViewById(R.id.et_sms_login_code);
		sendCodeButton = (TextView) findViewById(R.id.btn_sms_login_code);
		sendCodeButton.setOnClickListener(this);
		findViewById(R.id.btn_sms_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String mobile = mobileInput.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_sms_login_code:
			if (!StringUtils.isPhoneNumber(mobile)) {
				showToast("请输入正确的手机号");
			} else {
				KeyboardUtil.hideKeyboard(context);
				// 验证码由服务器生成并发送到该手机，客户端不知道它
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				// The countdown starts when the request is sent, not when it succeeds.
				requestData("https://api.example/Api/smslogincode.ashx", params, SEND_CODE_REQUEST);
				// Starting at 61 makes the immediate first run show 60, then 59 a second later, so
				// the button is re-enabled after about 60 seconds.
				countdownSeconds = 61;
				// An earlier countdown is removed first so two never run together.
				countdownHandler.removeCallbacks(countdownTask);
				countdownHandler.post(countdownTask);
			}
			break;
		case R.id.btn_sms_login:
			String code = codeInput.getText().toString().trim();
			// The number is checked again because it may have been edited since the code was sent.
			if (!StringUtils.isPhoneNumber(mobile)) {
				showToast("请输入正确的手机号");
			} else if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
			} else {
				KeyboardUtil.hideKeyboard(context);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("mobile", mobile);
				params.put("yzm", code);
				// Device parameters are added only to the login request, not to the code request.
				params.putAll(RequestParams2.buildDeviceParams(this));
				requestData("https://api.example/Api/smslogin.ashx", params, LOGIN_REQUEST);
			}
			break;
		}
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		switch (requestCode) {
		case LOGIN_REQUEST:
			Account account = new Gson().fromJson(response.toString(), Account.class);
			App.saveAccount(context, account);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (!TextUtils.equals(account.getUsername(), prefs.getString("account_user", ""))) {
				// A username that differs from the last saved one, including a first login, sets
				// LogInActivity.registerFlag.
				LogInActivity.registerFlag = true;
			}
			// 短信登录没有密码，不保存密码
			prefs.edit().putBoolean("login_state", true)
					.putString("account_user", account.getUsername())
					.putString("account_pwd", "").apply();
			Intent data = new Intent();
			data.putExtra("isLogin", true);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending task stops the countdown from touching the button after the
		// activity is destroyed.
		countdownHandler.removeCallbacks(countdownTask);
	}
}
