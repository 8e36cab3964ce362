/*
 * Checks a phone number by SMS before registration. After the number passes the format check, a
 * code from StringUtils.randomPaddedCode is kept in this activity and sent in an SMS text together
 * with the encrypted number. The send response shows the code-entry section and starts a
 * ten-second countdown before a resend is allowed. A typed code that equals the latest stored code
 * opens RegisterEmailAct with the number and closes this screen. Timer ticks run on a background
 * thread and reach the views through handler4.
 */
package cn.selvenor.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import util.CipherUtil;
import util.KeyboardUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterTelAct extends BaseActivity implements View.OnClickListener {

	private TextView limitTimeView;
	private Timer timer = null;
	private TimerTask countdownTask = null;
	/**
	 * Seconds left before a resend is allowed; set back to 10 on each resend.
	 */
	private int countdown = 10;
	/**
	 * Set by btn_next and reused by every send, including resends.
	 */
	private String mobile;
	/**
	 * Replaced on each send, so only the latest code is accepted.
	 */
	private String authCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_register_by_tel);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.lyt_register_by_email).setOnClickListener(this);
	}

	/**
	 * Runs after every send succeeds, resends included; listeners are set again, and
	 * startCountdown adds no second timer while one exists.
	 */
	private void showAuthCodeStep() {
		findViewById(R.id.lyt_input_auth_code).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.auth_code_notice)).setText(String.format(getString(R.string.auth_code_notice), mobile));
		limitTimeView = (TextView) findViewById(R.id.limit_time);
		limitTimeView.setOnClickListener(this);
		findViewById(R.id.btn_auth_next).setOnClickListener(this);
		startCountdown();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_bar_menu_btn:
				onBackPressed();
				break;
			case R.id.btn_next:
				KeyboardUtil.hideSoftInput(context);
				EditText phoneInput = (EditText) findViewById(R.id.txt_tel);
				mobile = phoneInput.getText().toString();
				if (TextUtils.isEmpty(mobile)) {
					showToast("请输入手机号");
				} else if (!StringUtils.isPhoneNumber(mobile)) {
					showToast("输入的手机号不正确");
				} else {
					authCode = StringUtils.randomPaddedCode();
					sendAuthCode(authCode);
				}
				break;
			case R.id.limit_time:
				// limit_time is enabled only after message 2, which has already stopped the timer,
				// so startCountdown here creates a new one.
				authCode = StringUtils.randomPaddedCode();
				sendAuthCode(authCode);
				countdown = 10;
				startCountdown();
				break;
			case R.id.btn_auth_next:
				KeyboardUtil.hideSoftInput(context);
				String code = ((EditText) findViewById(R.id.txt_auth_code)).getText().toString().trim();
				if (TextUtils.isEmpty(code)) {
					showToast("请输入短信验证码");
				} else if (!StringUtils.isSixDigitCode(code)) {
					showToast("验证码位数不正确");
				} else if (!code.equals(authCode)) {
					showToast("验证码不正确");
				} else {
					startActivity(new Intent(context, RegisterEmailAct.class).putExtra("mobile", mobile));
					finish();
				}
				break;
		}
	}

	private void sendAuthCode(String authCode) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("mobile", CipherUtil.encrypt(mobile, "YOUR_CIPHER_KEY")));
		params.add(new BasicNameValuePair("content", String.format(getString(R.string.register_tel_sms_notice), authCode)));
		requestWithParams("https://api.example/Api/sendsms.ashx", params, 0);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		// Any response to the SMS request is treated as a successful send.
		handler4.sendEmptyMessage(0);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler4 = new Handler() {
		// Created on the main thread with its looper, so timer messages update the views safely on
		// that thread.
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					showToast("短信验证码已发送，请注意查收");
					showAuthCodeStep();
					break;
				case 1:
					limitTimeView.setEnabled(false);
					// arg1 carries the seconds left.
					limitTimeView.setText(String.format(getString(R.string.limit_time), "(" + msg.arg1 + ")"));
					break;
				case 2:
					stopCountdown();
					limitTimeView.setEnabled(true);
					limitTimeView.setText(String.format(getString(R.string.limit_time), ""));
					break;
				case 1000:
					showToast(String.valueOf(msg.obj));
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * First tick after one second, then every second. From 10 the ticks show 9 down to 0 over ten
	 * seconds, and the eleventh tick sends message 2, which stops the timer.
	 */
	private void startCountdown() {
		// Made clickable again only in stopCountdown.
		limitTimeView.setClickable(false);
		if (timer == null) {
			countdownTask = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					if (countdown > 0) {
						countdown--;
						message.what = 1;
						message.arg1 = countdown;
					} else {
						message.what = 2;
					}
					handler4.sendMessage(message);
				}
			};
			timer = new Timer();
			timer.schedule(countdownTask, 1000, 1000);
		}
	}

	/**
	 * Both are cancelled and set to null so the next startCountdown builds new ones. limitTimeView
	 * is null if the screen closes before the code step.
	 */
	private void stopCountdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTask = null;
		}
		if (limitTimeView != null) {
			limitTimeView.setClickable(true);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Stops the timer so no more ticks reach handler4 after the screen closes.
		stopCountdown();
	}
}
