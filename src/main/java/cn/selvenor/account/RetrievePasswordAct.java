/*
 * Runs the first steps of password recovery: it looks up the account, asks the server to text a
 * code to the account's phone, checks the code the user enters, and then opens ResetPasswordAct.
 * The three requests use codes 4, 5 and 6, and onJsonResponse sends each reply to the next step.
 * The account id, phone and email from the lookup are kept in fields that the later requests and
 * the notice text read. handler5 turns replies into actions. countdownTask keeps the code button
 * disabled for a minute after a code is sent, and resetCountdown undoes that.
 */
package cn.selvenor.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import util.KeyboardUtil;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.TitleHomeFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 找回密码页
 * */
public class RetrievePasswordAct extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Seconds left before the code button can be used again; 0 means no countdown is running.
	 */
	private int countdown = 0;
	private EditText accountInput;
	private EditText authCodeInput;
	private Button getCodeButton;
	private TextView authNoticeView;
	private String infoId;
	/**
	 * These are filled by the lookup reply; mobile is shown in the notice text, while email is
	 * only stored.
	 */
	private String mobile, email;

	@SuppressLint("HandlerLeak")
	private Handler handler5 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Case 0 follows a lookup reply and requests the text message. Case 1 follows the send
			// reply and starts the countdown. Case 1000 shows msg.obj as a toast.
			switch (msg.what) {
			case 0:
				requestSmsCode();
				break;
			case 1:
				authNoticeView.setText(String.format(
						getString(R.string.auth_code_notice), mobile));
				getCodeButton.setEnabled(false);
				getCodeButton.setTextColor(getResources().getColor(
						R.color.text_hint));
				countdown = 60;
				// Using post instead of postDelayed runs the first tick at once, so the label
				// shows 59s straight away.
				handler5.post(countdownTask);
				break;
			case 1000:
				showToast(String.valueOf(msg.obj));
				break;
			}
			super.handleMessage(msg);
		}
	};

	private Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			// Example: starting from 60, the first run shows "重新获取(59s)" and schedules itself
			// again one second later; 59 more runs bring the value to 0, and then resetCountdown
			// restores the button.
			countdown--;
			if (countdown == 0) {
				resetCountdown();
			} else {
				getCodeButton.setText("重新获取(" + countdown + "s)");
				handler5.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_retrieve_password);
		TitleHomeFragment titleFragment = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
		titleFragment.setLeftButtonVisibility(View.VISIBLE);
		titleFragment.setRightButtonVisibility(View.GONE);
		accountInput = (EditText) findViewById(R.id.tvAccount_activity_retrieve_password);
		authCodeInput = (EditText) findViewById(R.id.tvAuthCode_activity_retrieve_password);
		getCodeButton = (Button) findViewById(R.id.btnGetCode_activity_retrieve_password);
		authNoticeView = (TextView) findViewById(R.id.tvAuthNotice_activity_retrieve_password);

		getCodeButton.setOnClickListener(this);
		findViewById(R.id.btnNext_activity_retrieve_password).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so the button begins in its idle state; returning to
		// the page drops any countdown that was running.
		resetCountdown();
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		case R.id.btnGetCode_activity_retrieve_password:
			KeyboardUtil.hideKeyboard(context);
			String account = accountInput.getText().toString().trim();
			if (TextUtils.isEmpty(account)) {
				showToast("请输入账号");
			} else {
				requestFindAccount(account);
			}
			break;
		case R.id.btnNext_activity_retrieve_password:
			KeyboardUtil.hideKeyboard(context);
			String authCode = authCodeInput.getText().toString().trim();
			if (TextUtils.isEmpty(authCode)) {
				showToast("请输入短信验证码");
			} else if (!StringUtils.isValidAuthCode(authCode)) {
				showToast("验证码位数不正确");
			} else {
				verifyCode(authCode);
			}
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 查找账号对应的手机和邮箱
	 * */
	private void requestFindAccount(String account) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", account));
		requestWithParams("https://api.examprep.example/Api/finduser.ashx", params, 4);
	}

	@Override
	protected void onJsonResponse(JSONObject json, int requestCode) {
		super.onJsonResponse(json, requestCode);
		switch (requestCode) {
		case 4:
			// optString returns "" for a missing key, so these fields are never null after a
			// lookup reply.
			infoId = json.optString("infoid");
			mobile = json.optString("mobile");
			email = json.optString("email");

			// The SMS request is chained through the handler rather than sent from inside this
			// reply callback.
			handler5.obtainMessage(0, accountInput.getText().toString().trim())
					.sendToTarget();
			break;
		case 5:
			handler5.obtainMessage(1).sendToTarget();
			break;
		case 6:
			Intent intent = new Intent(context, ResetPasswordAct.class);
			intent.putExtra("infoid", infoId);
			// Request code 1; onActivityResult closes this screen on RESULT_OK whatever the
			// request code is, so a successful reset returns past both pages.
			startActivityForResult(intent, 1);
			break;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * 获取短信验证码
	 * */
	private void requestSmsCode() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("infoid", infoId));
		params.add(new BasicNameValuePair("type", "mobile"));
		requestWithParams("https://api.examprep.example/Api/sendinfo.ashx", params, 5);
	}

	/**
	 * 验证短信验证码
	 * */
	private void verifyCode(String authCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("infoid", infoId));
		params.add(new BasicNameValuePair("code", authCode));
		requestWithParams("https://api.examprep.example/Api/checkcode.ashx", params, 6);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing pending ticks stops countdownTask from updating the button after the activity
		// is gone.
		if (handler5 != null && countdownTask != null) {
			handler5.removeCallbacks(countdownTask);
		}
	}

	/**
	 * 重置倒计时
	 * */
	private void resetCountdown() {
		getCodeButton.setEnabled(true);
		getCodeButton.setTextColor(getResources().getColor(R.color.lbl_blue));
		getCodeButton.setText("获取验证码");
		authNoticeView.setText("");
		// Removing the callback stops any countdown that is running, so a stale tick cannot
		// disable the button again.
		handler5.removeCallbacks(countdownTask);
		countdown = 0;
	}
}
