/*
 * SMS code check for the signed-in account. It shows the masked phone number, requests a code, and
 * locks the send button for a 60-second countdown. It then submits the entered code. Both requests
 * carry sessionid, uid and the token from the intent. Only the response compared against 1 sets
 * RESULT_OK and shows a dialog that finishes the screen when tapped.
 */
package cn.selvenor.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Account;
import cn.selvenor.view.BaseDialog.OnDialogButtonClickListener;

import java.util.HashMap;
import java.util.TimerTask;

import org.json.JSONObject;

public class ValidateCodeAct extends BaseActivity implements View.OnClickListener {

	private Account account;
	private String token;

	private Button confirmButton;
	private EditText codeInput;
	private TextView sendCodeButton, mobileText;

	private int countdownSeconds = 60;
	private Handler handler9 = new Handler();
	/**
	 * Used only as a Runnable posted to handler9, never scheduled on a Timer. Each run re-posts
	 * itself for one second later before counting down, so ticking continues until updateCountdown
	 * removes the pending post at zero.
	 */
	private TimerTask countdownTask = new TimerTask() {
		@Override
		public void run() {
			handler9.postDelayed(this, 1000);
			countdownSeconds = countdownSeconds - 1;
			updateCountdown();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sms_verification);

		App.addActivity(this);

		token = getIntent().getStringExtra("token");
		account = App.getAccount((Context) this);
		initViews();
	}

	private void initViews() {
		TitleHomeFragment fragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_act_change_time);
		if (fragment != null) {
			fragment.setTitleText("短信验证");
		}

		mobileText = (TextView) findViewById(R.id.tvMobile_act_sms_verification);
		mobileText.setText(String.format("您的手机号码： %s", maskPhone(account.getTel())));
		sendCodeButton = (TextView) findViewById(R.id.btnValidate_act_sms_verification);
		sendCodeButton.setOnClickListener(this);
		codeInput = (EditText) findViewById(R.id.etCode_act_sms_verification);
		confirmButton = (Button) findViewById(R.id.btnSure_act_sms_verification);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Keeps the first three and last four characters around four asterisks; an 11-character number
	 * keeps characters 1–3 and 8–11.
	 */
	private String maskPhone(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			return String.format("%s****%s", phone.substring(0, 3), phone.substring(phone.length() - 4));
		} else {
			return "";
		}
	}

	/**
	 * sessionid and uid are read again from App.getAccount on each call rather than from the
	 * account field.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getAccount(context).getSessionid());
		params.put("uid", App.getAccount(context).getUid());
		params.put("token", token);
		return params;
	}

	/**
	 * 发送验证码
	 */
	private void sendCode() {
		showLoading(false);
		HashMap<String, String> params = buildParams();
		params.put("mobile", account.getTel());
		// The last argument, 0, is not matched in onJsonResponse, so this reply only dismisses the
		// loading state.
		requestData("https://api.example/Api/changekq/sendyzm.ashx", params, 0);
		// 开启倒计时
		countdownSeconds = 61;
		handler9.post(countdownTask);
	}

	/**
	 * 验证验证码
	 */
	private void verifyCode() {
		String code = codeInput.getText().toString().trim();
		if (TextUtils.isEmpty(code)) {
			showToast("请输入验证码");
		} else {
			showLoading(false);
			HashMap<String, String> params = buildParams();
			params.put("yzm", code);
			requestData("https://api.example/Api/changekq/checkyzm.ashx", params, 1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnValidate_act_sms_verification:
			sendCode();
			break;
		case R.id.btnSure_act_sms_verification: // 确认
			verifyCode();
			break;
		}
	}

	private void updateCountdown() {
		// At zero, removing the callback cancels the post the current run just queued, which stops
		// the loop.
		if (countdownSeconds == 0) {
			handler9.removeCallbacks(countdownTask);
			sendCodeButton.setEnabled(true);
			sendCodeButton.setText("获取验证码");
		} else {
			sendCodeButton.setEnabled(false);
			sendCodeButton.setText(String.format("请稍候(%ss)", countdownSeconds));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler9 != null) {
			// Removes any queued tick so the countdown never updates a destroyed screen.
			handler9.removeCallbacks(countdownTask);
		}
	}

	@Override
	protected void onJsonResponse(JSONObject object, int statusCode) {
		super.onJsonResponse(object, statusCode);
		dismissLoading();
		// 1 is the value verifyCode passes to requestData; other values only dismiss the loading
		// state.
		if (statusCode == 1) { // 校验成功
			setResult(RESULT_OK);
			showDialog("更换考期成功", new OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int which, View view) {
					finish();
				}
			});
		}
	}
}
