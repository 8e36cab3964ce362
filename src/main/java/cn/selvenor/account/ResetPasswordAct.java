/*
 * Collects a new password twice, checks the two entries and posts the new password with the
 * account id received from the launching screen. The flow runs from onCreate, which stores that
 * id, through onClick's checks to submitNewPassword, whose server reply arrives in onJsonResponse.
 * A success code closes the page with RESULT_OK; anything else shows the server's message.
 */
package cn.selvenor.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.CustomToast;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 重置密码页
 * */
public class ResetPasswordAct extends BaseActivity implements View.OnClickListener {
	private EditText passwordInput;
	private EditText repeatInput;
	private String infoId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);

		// The "infoid" extra is the only link to the account being reset, and it is sent unchanged
		// with the new password.
		infoId = getIntent().getStringExtra("infoid");
		initView();
	}

	private void initView() {
		setContentView(R.layout.activity_reset_password);
		passwordInput = (EditText) findViewById(R.id.etPassword_act_reset_password);
		repeatInput = (EditText) findViewById(R.id.etRepeat_act_reset_password);
		findViewById(R.id.btnDone_act_reset_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		// Both fields are trimmed, so whitespace-only input counts as empty and leading or
		// trailing spaces never become part of the password.
		String password = passwordInput.getText().toString().trim();
		String repeat = repeatInput.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			showToast("请输入新密码");
			NBSEventTraceEngine.onClickEventExit();
			return;
		}
		// An empty repeat field and a differing one get different prompts: "abc" with "" asks for
		// the password again, while "abc" with "abd" reports a mismatch.
		if (!password.equals(repeat)) {
			if (TextUtils.isEmpty(repeat)) {
				showToast("请再次输入密码");
			} else {
				showToast("两次输入密码不一致");
			}
			NBSEventTraceEngine.onClickEventExit();
			return;
		}
		submitNewPassword(password);
		NBSEventTraceEngine.onClickEventExit();
	}

	/**
	 * 提交新密码
	 * */
	private void submitNewPassword(String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("infoid", infoId));
		params.add(new BasicNameValuePair("newpwd", password));
		// Request code 0 is the only one this screen sends, so onJsonResponse does not check it.
		requestWithParams("https://api.examprep.example/Api/resetpwd.ashx", params, 0);
	}

	@Override
	protected void onJsonResponse(JSONObject json, int requestCode) {
		String toastMessage = "";
		try {
			// getString turns a numeric 0 into "0", so either form counts as success.
			if (json.has("errcode") && ("0").equals(json.getString("errcode"))) {
				CustomToast.makeText(this, "密码重置成功", 0)
						.show();
				// RESULT_OK lets the screen that started this one close as well.
				setResult(RESULT_OK);
				finish();
				return;
			}
			// If the failure reply has no errmsg, the toast text stays empty; a parse exception
			// replaces it with a fixed notice.
			if (json.has("errmsg")) {
				toastMessage = json.getString("errmsg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			toastMessage = "json结构异常";
		}
		showToast(toastMessage);
	}
}
