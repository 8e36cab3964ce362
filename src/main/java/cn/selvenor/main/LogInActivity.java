/*
 * Login entry screen with account, register, WeChat and QQ buttons. Third-party login runs as a
 * chain of requests: thirdLogin posts the WeChat code or the QQ openid. An unbound result opens
 * CheckBindAct, and its reply drives a bind request. A bound result or a successful bind saves the
 * account, then loads the current and expired course lists before opening MainAct and calling
 * App.finishAllActivities. WeChat authorisation comes back through static fields that onResume
 * checks; QQ comes back through a callback.
 */
package cn.selvenor.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import util.CipherUtil;
import util.CourseListParser;
import util.RequestParams2;

import cn.selvenor.App;
import cn.selvenor.AppKeys;
import cn.selvenor.R;
import cn.selvenor.account.CheckBindAct;
import cn.selvenor.account.LoginAct;
import cn.selvenor.account.RegisterTelAct;
import cn.selvenor.domain.Account;

import com.google.gson.Gson;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 登录入口：账号登录、注册、微信/QQ登录。登录超时（cn.bkw.action.login）也进入此页面。
 * 第三方登录：已绑定的直接登录；未绑定的经CheckBindAct绑定已有账号或创建账号后登录。
 */
public class LogInActivity extends BaseActivity implements View.OnClickListener {

	/** 新用户/切换了账号，侧边栏需重置为默认考试 */
	public static boolean registerFlag = false;
	/** 第三方登录方式："1" 微信，其他为QQ */
	public static String wxCode;
	/** 微信登录用的API对象，WXEntryActivity通过它处理回调 */
	public static IWXAPI wxApi2;
	/** 正在等待微信授权结果 */
	public static boolean wxLoginPending = false;
	/**
	 * Outcome flags set outside this class; onResume shows a toast for any of them and then clears
	 * all of them, wxLoginPending included.
	 */
	public static boolean wxLoginDenied = false;
	public static boolean wxLoginCancelled = false;
	public static boolean wxLoginFailed = false;
	/** 微信授权返回的code */
	public static String wxUserName;

	private static final int BIND_REQUEST_CODE = 0;
	/**
	 * Tags passed to requestData so onJsonResponse can tell which step of the login chain
	 * answered.
	 */
	private static final int THIRD_LOGIN = 1, THIRD_BIND = 2, COURSES = 3, EXPIRED_COURSES = 4;
	/** 第三方登录方式(weixin/qq)及待绑定的openid */
	private String loginType, openid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_log_in);
		findViewById(R.id.btn_log_in_account).setOnClickListener(this);
		findViewById(R.id.btn_log_in_register).setOnClickListener(this);
		findViewById(R.id.tv_log_in_weixin).setOnClickListener(this);
		findViewById(R.id.tv_log_in_qq).setOnClickListener(this);

		// The WeChat API object is static and created only once, so later instances reuse it;
		// registration is repeated on each create.
		if (wxApi2 == null) {
			wxApi2 = WXAPIFactory.createWXAPI(getApplicationContext(), AppKeys.wxAppId);
		}
		wxApi2.registerApp(AppKeys.wxAppId);
	}

	@Override
	public void onResume() {
		super.onResume();
		// 微信授权结果由WXEntryActivity写入静态字段
		if (wxLoginDenied || wxLoginCancelled || wxLoginFailed) {
			// Cancellation gets its own message; denied and failed share the generic one.
			showToast(wxLoginCancelled ? "已取消微信登录" : "微信登录失败");
			wxLoginDenied = false;
			wxLoginCancelled = false;
			wxLoginFailed = false;
			wxLoginPending = false;
		} else if (wxLoginPending && wxUserName != null) {
			// The pending flag is cleared before the request so that a later resume does not send
			// the same code twice.
			wxLoginPending = false;
			thirdLogin("weixin", wxUserName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_log_in_account:
			startActivity(new Intent(context, LoginAct.class));
			break;
		case R.id.btn_log_in_register:
			startActivity(new Intent(context, RegisterTelAct.class));
			break;
		case R.id.tv_log_in_weixin:
			wxCode = "1";
			// Clearing the previous code here keeps onResume from logging in with a stale code
			// before the new authorisation returns.
			wxUserName = null;
			wxLoginPending = true;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "login";
			wxApi2.sendReq(req);
			break;
		case R.id.tv_log_in_qq:
			wxCode = "2";
			tencent.login(this, "all", new IUiListener() {
				@Override
				public void onComplete(Object response) {
					// The QQ response is treated as a JSON object, and its openid is sent as the
					// login code.
					thirdLogin("qq", ((JSONObject) response).optString("openid"));
				}

				@Override
				public void onError(UiError error) {
					showToast("QQ登录失败");
				}

				@Override
				public void onCancel() {
					showToast("已取消QQ登录");
				}
			});
			break;
		}
	}

	private void thirdLogin(String type, String code) {
		// The type is kept because both the bind request and the weixinlogin preference need it
		// after the response returns.
		loginType = type;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		params.put("code", code);
		params.putAll(RequestParams2.buildDeviceParams(this));
		requestData("https://api.example/Api/thirdlogin.ashx", params, THIRD_LOGIN);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		switch (requestCode) {
		case THIRD_LOGIN:
			if (!"1".equals(response.optString("isbind"))) {
				// 未绑定：选择绑定已有账号或创建账号
				openid = response.optString("openid");
				startActivityForResult(new Intent(context, CheckBindAct.class), BIND_REQUEST_CODE);
				break;
			}
			// 已绑定：直接登录
		case THIRD_BIND:
			Account account = new Gson().fromJson(response.toString(), Account.class);
			App.saveAccount(context, account);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A username that differs from the one last saved, including a first login when none
			// is stored, sets registerFlag.
			if (!TextUtils.equals(account.getUsername(), prefs.getString("account_user", ""))) {
				registerFlag = true;
			}
			prefs.edit().putBoolean("login_state", true).putBoolean("weixinlogin", "weixin".equals(loginType))
					.putString("account_user", account.getUsername()).putString("account_pwd", "").apply();
			requestData("https://api.example/Api/mycourse.ashx", RequestParams2.buildCourseListParams(context), COURSES, true, false);
			break;
		case COURSES:
			CourseListParser.parseAvailableCourses(context, response);
			requestData("https://api.example/Api/mycourse_expired.ashx", RequestParams2.buildCourseListParams(context), EXPIRED_COURSES);
			break;
		case EXPIRED_COURSES:
			CourseListParser.parseUnAvailableCourses(context, response);
			startActivity(new Intent(context, MainAct.class));
			// App.finishAllActivities is called only after MainAct has been started, ending the
			// login chain.
			App.finishAllActivities();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CheckBindAct以结果码2返回账号和密码：绑定(或创建)该账号后登录
		if (requestCode == BIND_REQUEST_CODE && resultCode == 2 && data != null) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", loginType);
			params.put("openid", openid);
			params.put("user", data.getStringExtra("userNb"));
			// The password from CheckBindAct is encrypted with CipherUtil before it is sent; the
			// user name and the isExistUser value go as returned.
			params.put("pwd", CipherUtil.encrypt(data.getStringExtra("userPwd"), "YOUR_CIPHER_KEY"));
			params.put("isExistUser", data.getStringExtra("isExistUser"));
			params.putAll(RequestParams2.buildDeviceParams(this));
			requestData("https://api.example/Api/thirdbind.ashx", params, THIRD_BIND);
		}
	}
}
