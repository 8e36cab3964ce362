/*
 * Shows the splash layout, waits one second through a delayed handler message, then either logs in
 * again with the stored account or opens LogInActivity. The auto-login path is a chain of three
 * requests told apart by request code in onJsonResponse. The login response is saved as the
 * account and triggers the available-course request. That response is parsed and triggers the
 * expired-course request, whose response is parsed before MainAct opens. A network error at any
 * step of the chain falls back to the login screen.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import util.CourseListParser;
import util.RequestParams2;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.domain.Account;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 启动页：已登录且记住密码时自动登录，否则进入登录入口
 */
public class SplashAct extends BaseActivity {

	private static final int LOGIN_REQUEST_CODE = 0;
	private static final int COURSE_REQUEST_CODE = 1;
	private static final int EXPIRED_COURSE_REQUEST_CODE = 2;
	/**
	 * Delay in milliseconds before start() runs.
	 */
	private static final long SPLASH_DELAY = 1000;

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_splash);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Message code 1 is the only one onHandleMessage acts on; it is the signal to run start().
		handler.sendEmptyMessageDelayed(1, SPLASH_DELAY);
	}

	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		case 1:
			start();
			break;
		}
	}

	private void start() {
		String user = prefs.getString("account_user", "");
		// 保存的密码已加密，与登录时提交的形式相同
		String pwd = prefs.getString("account_pwd", "");
		// Auto-login needs all three of the saved login flag, a non-empty user and a non-empty
		// password; if any is missing, the login screen opens.
		if (prefs.getBoolean("login_state", false) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(pwd)) {
			// The autologin preference gets "1" here and "0" on the other branch, written with
			// commit before either path continues.
			prefs.edit().putString("autologin", "1").commit();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("user", user);
			params.put("pwd", pwd);
			params.putAll(RequestParams2.buildDeviceParams(this));
			requestData("https://api.example/Api/applogin.ashx", params, LOGIN_REQUEST_CODE, false, false);
		} else {
			prefs.edit().putString("autologin", "0").commit();
			toLogin();
		}
	}

	private void toLogin() {
		startActivity(new Intent(context, LogInActivity.class));
		finish();
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		switch (requestCode) {
		case LOGIN_REQUEST_CODE:
			Account account = new Gson().fromJson(response.toString(), Account.class);
			App.saveAccount(context, account);
			// The stored user name is replaced with the one in the login response.
			prefs.edit().putString("account_user", account.getUsername()).commit();
			requestData("https://api.example/Api/mycourse.ashx", RequestParams2.buildCourseListParams(context), COURSE_REQUEST_CODE, false, false);
			break;
		case COURSE_REQUEST_CODE:
			CourseListParser.parseAvailableCourses(context, response);
			requestData("https://api.example/Api/mycourse_expired.ashx", RequestParams2.buildCourseListParams(context), EXPIRED_COURSE_REQUEST_CODE, false, false);
			break;
		case EXPIRED_COURSE_REQUEST_CODE:
			CourseListParser.parseUnAvailableCourses(context, response);
			startActivity(new Intent(context, MainAct.class));
			finish();
			break;
		}
	}

	@Override
	protected void onNetworkError(int requestCode) {
		super.onNetworkError(requestCode);
		toLogin();
	}
}
