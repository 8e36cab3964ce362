/*
 * Drives the account screens end to end under Robolectric against the test backend. Each test
 * builds activities by hand, follows the intents they start, types into fields, clicks views and
 * confirms dialogs. It then checks both the screens and the backend's tables and recorded
 * requests. Screens that return a result have it replayed by hand with returnResult. Static app
 * state and pending Volley requests are reset before and after each test, so no test sees
 * another's traffic or flags.
 */
package cn.selvenor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXStandIn;
import com.tencent.tauth.QQStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.selvenor.App;
import cn.selvenor.BackendTestCase;
import cn.selvenor.R;
import cn.selvenor.main.LeftMenuFragment;
import cn.selvenor.main.LogInActivity;
import cn.selvenor.main.MainAct;
import cn.selvenor.main.SmsLoginAct;
import cn.selvenor.main.SplashAct;
import cn.selvenor.main.TextEditAct;
import cn.selvenor.pc.ModifyPwdAct;
import cn.selvenor.pc.PersonalSettings;
import util.CipherUtil;

/** Register, SMS and third-party login, password recovery and change, profile, logout and timeout. */
public class AccountJobsTest extends BackendTestCase {

	/**
	 * Resets the WeChat and QQ classes so no login answer is armed unless a test sets one, and
	 * clears static state before the test as well as after it.
	 */
	@Before
	public void armNothing() {
		WXStandIn.reset();
		QQStandIn.reset();
		forgetStaticState();
	}

	/** The app keeps these in static fields; put them back so the next tests start as a new process would. */
	@After
	public void forgetStaticState() {
		MainAct.menuPending = false; // set by the side menu's personal centre entry
		LeftMenuFragment.loginRequested = false; // set by the logout
		LogInActivity.wxApi2 = null; // made once per process: here on an earlier test's application
		// Only a queue the app has already created is cancelled, and the predicate matches every
		// request in it.
		if (App.requestQueue != null) {
			// answers still on the way would reach the next test (with its fresh backend: "login timed out")
			App.requestQueue.cancelAll(request -> true);
		}
	}

	// ---- helpers ----

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Waits for a showing dialog with the text (a later one, e.g. a loading one, may have come and gone) and confirms it. */
	private void confirm(String text) throws Exception {
		// A one-slot array lets the lambda hand out the found dialog; the loop keeps the last
		// matching showing dialog in the order getShownDialogs lists them.
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		// The confirm button is looked up inside that dialog, not in the activity.
		found[0].findViewById(R.id.dialog_button_confirm).performClick();
	}

	/** The code in the last SMS the backend sent to the phone (what the user reads on it). */
	private String smsCode(String mobile) {
		String code = null;
		// Locks the backend while walking its sms table, as lastRequest does for requests; the
		// last matching message wins, so a resent code replaces an older one.
		synchronized (backend) {
			for (JsonElement e : backend.table("sms")) {
				if (e.getAsJsonObject().get("mobile").getAsString().equals(mobile)) {
					// Every non-digit is stripped from the message text, and the digits left form
					// the code.
					code = e.getAsJsonObject().get("content").getAsString().replaceAll("\\D", "");
				}
			}
		}
		return code;
	}

	/** Another six-digit code than the one sent. */
	private static String wrong(String code) {
		// Switching between two fixed codes always yields a six-digit value that differs from the
		// sent one.
		return code.equals("000000") ? "111111" : "000000";
	}

	private JsonObject user(String field, String value) {
		return backend.find("users", field, value);
	}

	private Map<String, String> lastRequest(String endpoint) {
		Map<String, String> last = null;
		synchronized (backend) { // the server adds to the list as requests come
			// Keeps overwriting, so the result is the latest request to that endpoint, or null if
			// none was recorded.
			for (Map<String, String> r : backend.requests) {
				if (endpoint.equals(r.get("@endpoint"))) {
					last = r;
				}
			}
		}
		return last;
	}

	/** Hands a finished screen's result back to the screen that started it for a result. */
	private void returnResult(Activity caller, Intent started, Activity callee) {
		// The callee must already be finishing; its result code and data are then delivered to the
		// caller as the platform would deliver them.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	/** The next activity the screen (or, with null, the application) starts. */
	private Intent nextStarted(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// Polls until a started intent appears; with from null it reads the intents the
		// application context starts, for screens that no activity starts.
		waitUntil(() -> (next[0] = from != null ? shadowOf(from).getNextStartedActivity()
				: shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private MainAct signInAs(String user, String pwd) throws Exception {
		LoginAct login = loginScreen();
		type(login, R.id.txt_account, user);
		type(login, R.id.txt_password, pwd);
		click(login, R.id.btn_login);
		return follow(login, MainAct.class);
	}

	/** Waits until the app has sent nothing new for half a second (e.g. the home screen's requests are answered). */
	private void settle() throws Exception {
		// count[0] is the request count last seen and count[1] the time it last changed; -1 makes
		// the first poll record a time.
		long[] count = { -1, 0 };
		waitUntil(() -> {
			if (backend.requests.size() != count[0]) {
				count[0] = backend.requests.size();
				count[1] = System.currentTimeMillis();
			}
			// Settles only once the count has held for more than 500 ms of wall time, while
			// waitUntil keeps running the main looper.
			return System.currentTimeMillis() - count[1] > 500;
		});
	}

	/** Side menu: safe exit, confirmed; returns the login screen the app opens. */
	private LoginAct logout(MainAct main) throws Exception {
		settle(); // a request answered after the logout would find its session ended
		// The menu's contents may not exist yet, so the exit entry is awaited before it is
		// clicked.
		waitUntil(() -> main.slidingMenu.findViewById(R.id.lbl_safe_exit) != null);
		main.slidingMenu.findViewById(R.id.lbl_safe_exit).performClick();
		confirm("确认退出？");
		return follow(main, LoginAct.class);
	}

	/** The entry screen with register, WeChat and QQ, where a new user starts. */
	private ActivityController<LogInActivity> landing() throws Exception {
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		advance(1000);
		// Taking the next intent directly, instead of using follow, makes the test fail when the
		// splash screen's first start is not the entry screen.
		Intent next = nextStarted(splash);
		assertEquals(LogInActivity.class.getName(), next.getComponent().getClassName());
		// The controller is returned, not just the activity, so callers can pause and resume it.
		return Robolectric.buildActivity(LogInActivity.class, next).setup();
	}

	/** The personal centre tab of the home screen (side menu entry). */
	private void openPersonalCenter(MainAct main) throws Exception {
		waitUntil(() -> main.slidingMenu.findViewById(R.id.lbl_person_center) != null);
		main.slidingMenu.findViewById(R.id.lbl_person_center).performClick();
		// lyt_account appearing on the home screen shows that the personal centre tab is in place.
		waitUntil(() -> main.findViewById(R.id.lyt_account) != null);
	}

	// ---- 1. register ----

	/** Landing, register: the phone gets the code the app made; returns the code step. */
	private RegisterTelAct codeSentTo(String phone) throws Exception {
		LogInActivity landing = landing().get();
		click(landing, R.id.btn_log_in_register);
		RegisterTelAct tel = follow(landing, RegisterTelAct.class);
		type(tel, R.id.txt_tel, phone);
		click(tel, R.id.btn_next);
		waitForDialog("短信验证码已发送，请注意查收");
		return tel;
	}

	@Test
	public void registerByPhoneThenTheNewUserIsLoggedIn() throws Exception {
		RegisterTelAct tel = codeSentTo("13900004100");
		String code = smsCode("13900004100");
		// A wrong code must first bring up the mismatch dialog and keep the user on this step;
		// only then is the right code typed.
		type(tel, R.id.txt_auth_code, wrong(code));
		click(tel, R.id.btn_auth_next);
		waitForDialog("验证码不正确");
		type(tel, R.id.txt_auth_code, code);
		click(tel, R.id.btn_auth_next);
		RegisterEmailAct form = follow(tel, RegisterEmailAct.class);

		// the agreement link opens the agreement page
		TextView agreement = (TextView) form.findViewById(R.id.lbl_user_agreement_lyt);
		((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
		// Invoking the label's first clickable span is what a tap on the agreement link does.
		UserAgreementAct page = follow(form, UserAgreementAct.class);
		assertEquals("http://api.examprep.example/api/statement/agreement.htm",
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

		// the verified number stands in the form and can't be changed
		EditText mobile = (EditText) form.findViewById(R.id.txt_mobile);
		assertEquals("13900004100", mobile.getText().toString());
		// The field is disabled, so the registered phone is always the verified one.
		assertFalse(mobile.isEnabled());
		type(form, R.id.txt_password, "12345");
		click(form, R.id.btn_register);
		// A five-character password is refused before the agreement box is checked at all.
		confirm("密码长度低于6位");
		type(form, R.id.txt_password, "pass4100");
		click(form, R.id.btn_register);
		// The agreement refusal is a toast, so it is read from the latest toast's view rather than
		// from a dialog.
		assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("请同意用户注册协议"));
		((android.widget.CheckBox) form.findViewById(R.id.lbl_user_agreement_lyt_checkbox)).setChecked(true);
		click(form, R.id.btn_register);
		// A successful registration opens the login screen, which goes on to the home screen with
		// no further input.
		LoginAct login = follow(form, LoginAct.class);
		follow(login, MainAct.class);
		JsonObject created = user("username", "13900004100");
		// The backend must hold the password as typed, with the phone as both username and tel.
		assertEquals("pass4100", created.get("pwd").getAsString());
		assertEquals("13900004100", created.get("tel").getAsString());
	}

	@Test
	public void aRegisteredPhoneIsRefusedAndOffersTheSmsLogin() throws Exception {
		// Starts registration with the seeded user's phone, so the server refuses it at the last
		// step.
		RegisterTelAct tel = codeSentTo("13800000001");
		String signUpCode = smsCode("13800000001");
		type(tel, R.id.txt_auth_code, signUpCode);
		click(tel, R.id.btn_auth_next);
		RegisterEmailAct form = follow(tel, RegisterEmailAct.class);
		type(form, R.id.txt_password, "abc12345");
		((android.widget.CheckBox) form.findViewById(R.id.lbl_user_agreement_lyt_checkbox)).setChecked(true);
		click(form, R.id.btn_register);
		// Confirming the refusal leads through the login screen to the SMS login screen.
		confirm("该号码已经被注册了，点击确定进入短信登录界面");
		LoginAct login = follow(form, LoginAct.class);
		SmsLoginAct sms = follow(login, SmsLoginAct.class);
		// The refused registration must leave the existing user's password unchanged.
		assertEquals("abc123", user("uid", "1001").get("pwd").getAsString());
		// only a code that the server made for SMS login signs in, not the sign-up code
		type(sms, R.id.et_sms_login_mobile, "13800000001");
		type(sms, R.id.et_sms_login_code, signUpCode);
		click(sms, R.id.btn_sms_login);
		confirm("验证码不正确");
	}

	// ---- 2. SMS login ----

	@Test
	public void smsLoginWithTheCodeSentToThePhone() throws Exception {
		LoginAct login = loginScreen();
		click(login, R.id.tvSmsLogin_activity_login);
		// The intent is kept because the SMS screen's result is later handed back to this login
		// screen.
		Intent started = nextStarted(login);
		SmsLoginAct sms = Robolectric.buildActivity(SmsLoginAct.class, started).setup().get();

		type(sms, R.id.et_sms_login_mobile, "13900009999");
		click(sms, R.id.btn_sms_login_code);
		// The code request is answered asynchronously, so the test waits until the backend has
		// recorded a message to the number.
		waitUntil(() -> smsCode("13900009999") != null);
		type(sms, R.id.et_sms_login_code, smsCode("13900009999"));
		click(sms, R.id.btn_sms_login);
		// An unregistered number is refused even with the right code.
		confirm("该手机号尚未注册");

		type(sms, R.id.et_sms_login_mobile, "13800000001");
		click(sms, R.id.btn_sms_login_code);
		waitUntil(() -> smsCode("13800000001") != null);
		String code = smsCode("13800000001");
		type(sms, R.id.et_sms_login_code, wrong(code));
		click(sms, R.id.btn_sms_login);
		confirm("验证码不正确");
		type(sms, R.id.et_sms_login_code, code);
		click(sms, R.id.btn_sms_login);
		// Success finishes the SMS screen with isLogin true in its result, and once that result
		// reaches the login screen it opens the home screen.
		waitUntil(sms::isFinishing);
		assertTrue(shadowOf(sms).getResultIntent().getBooleanExtra("isLogin", false));
		returnResult(login, started, sms);
		follow(login, MainAct.class);
	}

	// ---- 3. WeChat / QQ ----

	/** The WeChat answer arrives at WXEntryActivity; the landing screen reads it when it shows again. */
	private void weChatAnswers(ActivityController<LogInActivity> landing) throws Exception {
		click(landing.get(), R.id.tv_log_in_weixin);
		// The WeChat answer screen is started from the application context, hence
		// nextStarted(null); setting it up runs its handling of the answer.
		Robolectric.buildActivity(cn.selvenor.wxapi.WXEntryActivity.class, nextStarted(null)).setup();
		// Pausing and resuming makes the landing screen pass through onResume again.
		landing.pause().resume();
	}

	/**
	 * These fields carry the intents and the check screen from bindScreen to bindWith, so bindWith
	 * only works after bindScreen in the same flow.
	 */
	private Intent toCheck, toBind;
	private CheckBindAct check;

	/** An unbound sign-in: the app asks how to bind (CheckBindAct); the user picks (choice); returns BindAct. */
	private BindAct bindScreen(LogInActivity landing, int choice, String loginMethod) throws Exception {
		toCheck = nextStarted(landing);
		check = Robolectric.buildActivity(CheckBindAct.class, toCheck).setup().get();
		// The prompt names the login method, so this check shows whether the WeChat or QQ path was
		// taken.
		assertEquals(loginMethod, ((TextView) check.findViewById(R.id.login_method)).getText().toString());
		click(check, choice);
		toBind = nextStarted(check);
		return Robolectric.buildActivity(BindAct.class, toBind).setup().get();
	}

	/** BindAct's account and password; its result goes back through CheckBindAct to the landing screen. */
	private void bindWith(LogInActivity landing, BindAct bind, String account, String pwd) {
		type(bind, R.id.txt_account, account);
		type(bind, R.id.txt_password, pwd);
		click(bind, R.id.btn_login);
		// Results travel back in reverse order: BindAct's goes to CheckBindAct, then
		// CheckBindAct's goes to the landing screen.
		returnResult(check, toBind, bind);
		returnResult(landing, toCheck, check);
	}

	@Test
	public void weChatLoginOfABoundAccountSignsIn() throws Exception {
		ActivityController<LogInActivity> landing = landing();
		weChatAnswers(landing); // not armed: the user cancelled
		confirm("已取消微信登录");
		// An armed code for a bound account signs straight in, and the thirdlogin request must
		// carry type weixin.
		WXStandIn.setNextAuthCode("wxcode-1001");
		weChatAnswers(landing);
		follow(landing.get(), MainAct.class);
		assertEquals("weixin", lastRequest("thirdlogin").get("type"));
	}

	@Test
	public void unboundWeChatLoginBindsAnExistingAccount() throws Exception {
		ActivityController<LogInActivity> landing = landing();
		String weChat = "只差一步完成设置，以后即可使用微信登录";
		WXStandIn.setNextAuthCode("wxcode-new");
		weChatAnswers(landing);
		// The first round binds with a wrong password, which must be refused and leave no binding
		// for the openid.
		bindWith(landing.get(), bindScreen(landing.get(), R.id.bind_now, weChat), "13800000001", "wrong12");
		confirm("密码错误");
		assertTrue(backend.findAll("bindings", "openid", "wxcode-new").isEmpty());

		WXStandIn.setNextAuthCode("wxcode-new");
		weChatAnswers(landing);
		// A second full WeChat round with the right password must bind the openid to user 1001 and
		// reach the home screen.
		bindWith(landing.get(), bindScreen(landing.get(), R.id.bind_now, weChat), "13800000001", "abc123");
		follow(landing.get(), MainAct.class);
		assertEquals("1001", backend.find("bindings", "openid", "wxcode-new").get("uid").getAsString());
	}

	@Test
	public void unboundQqLoginCreatesAnAccount() throws Exception {
		ActivityController<LogInActivity> landing = landing();
		click(landing.get(), R.id.tv_log_in_qq); // not armed: the user cancelled
		confirm("已取消QQ登录");
		QQStandIn.setNextLogin("qq-openid-7");
		click(landing.get(), R.id.tv_log_in_qq);
		BindAct bind = bindScreen(landing.get(), R.id.create_now, "只差一步完成设置，以后即可使用QQ登录");
		// The create path checks the phone first: a nine-digit number is refused, then a
		// four-character password.
		type(bind, R.id.txt_account, "139000041");
		type(bind, R.id.txt_password, "qq4107");
		click(bind, R.id.btn_login);
		confirm("您输入的手机号码错误");
		type(bind, R.id.txt_account, "13900004107");
		type(bind, R.id.txt_password, "qq41");
		click(bind, R.id.btn_login);
		confirm("密码长度低于6位");
		// With valid input, bindWith submits and hands the results back; the new user's uid must
		// then be the one the QQ binding points to.
		bindWith(landing.get(), bind, "13900004107", "qq4107");
		follow(landing.get(), MainAct.class);
		JsonObject created = user("tel", "13900004107");
		assertEquals("qq4107", created.get("pwd").getAsString());
		JsonObject binding = backend.find("bindings", "openid", "qq-openid-7");
		assertEquals("qq", binding.get("type").getAsString());
		assertEquals(created.get("uid").getAsString(), binding.get("uid").getAsString());
	}

	// ---- 4. password recovery ----

	@Test
	public void recoveredPasswordLogsInAndTheOldOneFails() throws Exception {
		LoginAct login = loginScreen();
		click(login, R.id.lbl_find_password);
		RetrievePasswordAct retrieve = follow(login, RetrievePasswordAct.class);
		// An unknown account is refused before any code is sent.
		type(retrieve, R.id.tvAccount_activity_retrieve_password, "nobody");
		click(retrieve, R.id.btnGetCode_activity_retrieve_password);
		confirm("该账号不存在");
		type(retrieve, R.id.tvAccount_activity_retrieve_password, "13800000001");
		click(retrieve, R.id.btnGetCode_activity_retrieve_password);
		// The notice masks the middle four digits of the phone number.
		waitForText(retrieve, "验证码已发送至手机138****0001");
		String code = smsCode("13800000001");
		type(retrieve, R.id.tvAuthCode_activity_retrieve_password, wrong(code));
		click(retrieve, R.id.btnNext_activity_retrieve_password);
		confirm("验证码错误");
		// A wrong code must not open the reset screen.
		assertNull(shadowOf(retrieve).getNextStartedActivity());
		type(retrieve, R.id.tvAuthCode_activity_retrieve_password, code);
		click(retrieve, R.id.btnNext_activity_retrieve_password);
		Intent toReset = nextStarted(retrieve);
		ResetPasswordAct reset = Robolectric.buildActivity(ResetPasswordAct.class, toReset).setup().get();
		type(reset, R.id.etPassword_act_reset_password, "newpwd1");
		// Mismatched passwords are refused before anything is saved.
		type(reset, R.id.etRepeat_act_reset_password, "newpwd2");
		click(reset, R.id.btnDone_act_reset_password);
		confirm("两次输入密码不一致");
		type(reset, R.id.etRepeat_act_reset_password, "newpwd1");
		click(reset, R.id.btnDone_act_reset_password);
		waitUntil(reset::isFinishing);
		returnResult(retrieve, toReset, reset);
		// The reset screen's result also finishes the retrieve screen, leaving the first login
		// screen to try both passwords.
		assertTrue(retrieve.isFinishing());

		type(login, R.id.txt_account, "13800000001");
		type(login, R.id.txt_password, "abc123");
		click(login, R.id.btn_login);
		confirm("密码错误");
		type(login, R.id.txt_password, "newpwd1");
		click(login, R.id.btn_login);
		follow(login, MainAct.class);
	}

	// ---- 5. change password ----

	@Test
	public void changedPasswordIsUsedByTheNextStart() throws Exception {
		MainAct main = signIn();
		openPersonalCenter(main);
		main.findViewById(R.id.settings_personal_center).performClick();
		PersonalSettings settings = follow(main, PersonalSettings.class);
		click(settings, R.id.settings_edit_pwd);
		ModifyPwdAct modify = follow(settings, ModifyPwdAct.class);
		type(modify, R.id.old_pwd, "abc123");
		// Three checks in order: a new password equal to the old one is refused, then a wrong old
		// password, then the correct one succeeds.
		type(modify, R.id.new_pwd, "abc123");
		type(modify, R.id.confirm_pwd, "abc123");
		click(modify, R.id.btn_submit);
		confirm("新密码必须与原始密码不同");
		type(modify, R.id.old_pwd, "abc999");
		type(modify, R.id.new_pwd, "xyz789");
		type(modify, R.id.confirm_pwd, "xyz789");
		click(modify, R.id.btn_submit);
		confirm("原密码错误");
		type(modify, R.id.old_pwd, "abc123");
		// Only the old-password field changes; the new and confirm fields still hold the new
		// value.
		click(modify, R.id.btn_submit);
		waitForDialog("修改密码成功");
		assertEquals("xyz789", user("uid", "1001").get("pwd").getAsString());

		// A fresh start signs in on its own from the saved account, and the password in its
		// applogin request, decrypted with CipherUtil, must be the new one.
		SplashAct splash = Robolectric.buildActivity(SplashAct.class).setup().get();
		advance(1000);
		follow(splash, MainAct.class);
		assertEquals("xyz789", CipherUtil.decrypt(lastRequest("applogin").get("pwd"), "YOUR_CIPHER_KEY"));
	}

	// ---- 6. profile ----

	/** Opens a profile row's edit screen, refuses the bad value, saves the good one. */
	private void edit(AccountInfoAct info, int row, Class<? extends TextEditAct> screen, String bad, String refusal,
			String good) throws Exception {
		info.findViewById(row).performClick();
		Intent started = nextStarted(info);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		TextEditAct edit = Robolectric.buildActivity(screen, started).setup().get();
		type(edit, R.id.txt_content, bad);
		// The title bar's action button submits the edit.
		edit.findViewById(R.id.title_home_action).performClick();
		confirm(refusal);
		type(edit, R.id.txt_content, good);
		edit.findViewById(R.id.title_home_action).performClick();
		// The edit screen's result is handed back so the info screen shows the new value in its
		// row.
		returnResult(info, started, edit);
		waitForText(info, good);
	}

	@Test
	public void profileFieldsAreCheckedAndSaved() throws Exception {
		// Uses the account with uid 4001, so these profile changes stay off the default user.
		MainAct main = signInAs("lisi4001", "lisi4001");
		openPersonalCenter(main);
		main.findViewById(R.id.lyt_account).performClick();
		AccountInfoAct info = follow(main, AccountInfoAct.class);
		waitForText(info, "lisi4001");
		edit(info, R.id.lyt_email, EmailEditAct.class, "lisi@", "邮箱不符合规则", "lisi@mail.example");
		edit(info, R.id.lyt_mobile, MobileEditAct.class, "1390000", "手机号不符合规则", "13900004001");
		edit(info, R.id.lyt_qq, QQEditAct.class, "0123", "QQ号不符合规则", "40014001");
		// A value of a single space counts as no content.
		edit(info, R.id.lyt_weixin, TextEditAct.class, " ", "请输入内容", "lisi_wx");
		edit(info, R.id.lyt_idcard, IdNumEditAct.class, "1234", "身份证号不符合规则", "11010119900101400X");
		// Saves reach the backend asynchronously, so the test waits for the last field before
		// reading the whole record.
		waitUntil(() -> "11010119900101400X".equals(user("uid", "4001").get("idcard").getAsString()));
		JsonObject saved = user("uid", "4001");
		assertEquals("lisi_wx", saved.get("weixin").getAsString());
		assertEquals("lisi@mail.example", saved.get("email").getAsString());
		assertEquals("13900004001", saved.get("tel").getAsString());
		assertEquals("40014001", saved.get("qq").getAsString());

		// once set, the phone and the ID number cannot be changed
		click(info, R.id.lyt_mobile);
		// Once set, the phone and ID rows show refusal dialogs instead of opening their editors.
		confirm("手机号不能修改");
		click(info, R.id.lyt_idcard);
		waitForDialog("身份证号不能修改");
		// No edit screen may have started after those refusals.
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedAndShownAgain() throws Exception {
		MainAct main = signIn();
		openPersonalCenter(main);
		main.findViewById(R.id.lyt_account).performClick();
		AccountInfoAct info = follow(main, AccountInfoAct.class);
		waitForText(info, "13800000001");
		click(info, R.id.account_icon);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the choice dialog picks from the gallery; its PICK result carries a content
		// URI that the app passes on in a CROP intent.
		shadowOf(choice).clickOnItem(0);
		Intent pick = nextStarted(info);
		assertEquals("android.intent.action.PICK", pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(info);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop's result carries this 150 by 150 bitmap as its data extra, which the app
		// uploads and shows.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff3366cc);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		ImageView icon = (ImageView) info.findViewById(R.id.account_icon);
		waitUntil(() -> {
			advance(100); // the image loader hands out pictures in batches, 100 ms apart
			// A width of 150 tells the cropped picture apart from whatever the view showed before.
			return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 150;
		});
		Map<String, String> upload = lastRequest("uploadicon");
		assertEquals("1001", upload.get("uid"));
		assertTrue(user("uid", "1001").get("icon").getAsString().endsWith("usericon.ashx?uid=1001&v=1"));
	}

	// ---- 7. logout and session timeout ----

	@Test
	public void logoutEndsTheSessionAndOpensTheLoginScreen() throws Exception {
		MainAct main = signIn();
		// The session id is read before logout, because the logout request must carry it and the
		// backend must then drop it.
		String session = App.getAccount(main).getSessionid();
		assertTrue(backend.sessions.containsKey(session));
		LoginAct login = logout(main);
		assertFalse(backend.sessions.containsKey(session));
		assertEquals(session, lastRequest("loginout").get("sessionid"));
		// back from the login screen: the entry screen, which the logout closed
		click(login, R.id.bkw_login_back);
		// The back button must start the entry screen again.
		assertEquals(LogInActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void aTimedOutSessionOpensTheLoginScreenAndClosesTheOthers() throws Exception {
		MainAct main = signIn();
		// Emptying the backend's sessions makes the signed-in session unknown to the server, so
		// the personal centre's requests fail on it.
		backend.sessions.clear();
		openPersonalCenter(main);
		// The login screen is started from the application context with a custom action that must
		// resolve to the entry screen, and the home screen must finish.
		Intent login = nextStarted(null);
		assertEquals("cn.bkw.action.login", login.getAction());
		assertEquals(LogInActivity.class.getName(),
				main.getPackageManager().resolveActivity(login, 0).activityInfo.name);
		waitUntil(main::isFinishing);
	}
}
