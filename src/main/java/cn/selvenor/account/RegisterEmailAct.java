/*
 * Collects a mobile number, password and profession, checks them and the agreement box, then posts
 * a registration request with the password encrypted and signed parameters added. The mobile
 * number is used as the account name as well. A mobile extra from the launching intent is filled
 * in and locked. On a JSON response the registration is recorded in analytics and LoginAct is
 * started with the user, the plain password and registerSuccess set, which makes it log in at
 * once. The registered activities are then closed.
 */
package cn.selvenor.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import util.CipherUtil;
import util.NetworkUtils;
import util.RequestParams2;
import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.TitleHomeFragment;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CustomToast;

import com.alibaba.sdk.android.man.MANServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterEmailAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private Spinner professionSpinner;
	private TextView professionText;
	private EditText mobileInput, passwordInput;
	private AppCompatCheckBox agreementCheck;

	private TextView agreementText;
	private View registerButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_register_by_email);
		// The layout must contain a TitleHomeFragment at fragment_title, or the calls below throw.
		TitleHomeFragment frag = ((TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title));
		frag.setHomeButtonVisibility(View.GONE);
		frag.setMenuButtonVisibility(View.VISIBLE);
		String[] types = getResources().getStringArray(R.array.profession);
		professionSpinner = (Spinner) findViewById(R.id.spinner_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_spinner, types);
		professionSpinner.setAdapter(adapter);
		professionSpinner.setOnItemSelectedListener(this);

		// Shows the spinner's current choice, kept in sync by onItemSelected; tapping lyt_type
		// opens the spinner.
		professionText = (TextView) findViewById(R.id.txt_type);
		mobileInput = (EditText) findViewById(R.id.txt_mobile);
		// 注册验证过的手机号，不可再改
		if (getIntent().hasExtra("mobile")) {
			mobileInput.setText(getIntent().getStringExtra("mobile"));
			mobileInput.setEnabled(false);
		}
		registerButton = findViewById(R.id.btn_register);
		agreementCheck = (AppCompatCheckBox) findViewById(R.id.lbl_user_agreement_lyt_checkbox);

		registerButton.setOnClickListener(this);
		findViewById(R.id.lyt_type).setOnClickListener(this);

		agreementText = (TextView) findViewById(R.id.lbl_user_agreement_lyt);
		try {//已阅读并同意用户注册协议
			// Offsets 6 to 12 cover the last six characters, the agreement title. They are colored
			// and made clickable to open UserAgreementAct, and LinkMovementMethod is needed for
			// the span to get taps.
			SpannableString ss = new SpannableString("已阅读并同意用户注册协议");
			ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.lbl_blue)), 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					startActivity(new Intent(RegisterEmailAct.this, UserAgreementAct.class));
				}
			}, 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			agreementText.setText(ss);
			agreementText.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_bar_menu_btn:
				onBackPressed();
				break;
			case R.id.lyt_type:
				professionSpinner.performClick();
				break;
			case R.id.btn_register:
				attemptRegister();
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Appending "" turns the item into a String; a null item would show as "null".
		professionText.setText(parent.getAdapter().getItem(position) + "");
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * 判断是否已读用户协议，如已读提交当前注册数据
	 */
	private void attemptRegister() {
		// Loading is shown before validation and dismissed in the else branch when validation
		// fails.
		showLoading(false);
		mobileInput = (EditText) findViewById(R.id.txt_mobile);
		// passwordInput is assigned only here, so onJsonResponse relies on this method having run
		// before the request.
		passwordInput = (EditText) findViewById(R.id.txt_password);
		String mobile = mobileInput.getText().toString();
		String account = mobile;
		String type = professionSpinner.getSelectedItem().toString();
		String password = passwordInput.getText().toString();
		// 注册前信息验证
		if (validateRegisterInput(mobile, account, password)) {
			try {
				submitRegister(mobile, account, type, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			dismissLoading();
		}
	}

	/**
	 * 检查注册输入信息
	 */
	private boolean validateRegisterInput(String mobile, String account, String password) {
		// Checks run in order and only the first failure is shown; e.g. password "abc12" has
		// length 5 and stops at the length rule. The agreement check is skipped if the checkbox
		// view is missing.
		boolean validate = false;
		if (TextUtils.isEmpty(mobile)) {
			showToast("请输入手机号");
		} else if (!StringUtils.isPhoneNumber(mobile)) {
			showToast("输入的手机号不正确");

		} else if (TextUtils.isEmpty(password)) {
			showToast("请输入密码");

		} else if (password.length() < 6) {
			showToast("密码长度低于6位");

		} else if (agreementCheck != null && !agreementCheck.isChecked()) {
			CustomToast.makeText(this, "请同意用户注册协议", Toast.LENGTH_SHORT).show();

		} else {
			validate = true;
		}
		return validate;
	}

	/**
	 * 提交注册数据，注册服务器获取账号
	 *
	 * @throws Exception
	 */
	private void submitRegister(String mobile, String account, String type, String password) throws Exception {

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("user", account));
		password = CipherUtil.encrypt(password, "YOUR_CIPHER_KEY");
		params.add(new BasicNameValuePair("pwd", password));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("projecttype", "6"));
		params.add(new BasicNameValuePair("ip", NetworkUtils.getLocalIpAddress()));
		params.add(new BasicNameValuePair("platform", "androidapp"));
		// The OS release string is sent, not the app version; the signed parameters are added
		// after all fields.
		params.add(new BasicNameValuePair("version", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("extend", ""));
		params.add(new BasicNameValuePair("market", App.channel));
		// signatrue
		List<NameValuePair> defaultParams = RequestParams2.buildSignedParams();
		params.addAll(defaultParams);

		// Uses request code 0, the only code this screen sends.
		requestWithParams("https://api.example/Api/register_v2.ashx", params, 0, false);
	}

	@Override
	protected void onJsonResponse(JSONObject response, int requestCode) {
		super.onJsonResponse(response, requestCode);
		// Mobile and password are read again from the views, which are still filled because the
		// screen is still open.
		String mobile = mobileInput.getText().toString();
		MANServiceProvider.getService().getMANAnalytics().userRegister(mobile);
		Intent intent = new Intent(context, LoginAct.class);
		intent.putExtra("user", mobile);
		intent.putExtra("pwd", passwordInput.getText().toString());
		intent.putExtra("registerSuccess", true);
		startActivity(intent);
		App.finishAllActivities();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler3 = new Handler() {
		// Shows msg.obj as a toast for message 1000; other codes go to default handling.
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1000:
				showToast(String.valueOf(msg.obj));
			}
			super.handleMessage(msg);
		};
	};
}
