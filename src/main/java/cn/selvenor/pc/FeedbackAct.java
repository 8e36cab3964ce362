/*
 * Collects feedback text and a contact, checks them, and posts both to the server with the current
 * account's uid. Any response then shows a success dialog whose button closes the screen. Focus
 * listeners on the two input fields move a blue highlight between their underline views.
 */
package cn.selvenor.pc;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog.OnDialogButtonClickListener;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackAct extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_feedback);

		((EditText) findViewById(R.id.feedback_content)).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			// The focus flag is ignored, so this runs on both gain and loss of focus, and each
			// time it colours this field's underline blue and the other grey.
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				findViewById(R.id.feedback_content_line).setBackgroundColor(
						getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.feedback_contact_line).setBackgroundColor(
						Color.parseColor("#bababa"));
			}
		});
		((EditText) findViewById(R.id.feedback_contact)).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				findViewById(R.id.feedback_content_line).setBackgroundColor(
						Color.parseColor("#bababa"));
				findViewById(R.id.feedback_contact_line).setBackgroundColor(
						getResources().getColor(R.color.lbl_blue));
			}
		});

		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSEventTraceEngine.onClickEventEnter(v, this);
				String content = ((EditText) findViewById(R.id.feedback_content)).getText().toString();
				String contact = ((EditText) findViewById(R.id.feedback_contact)).getText().toString();
				// Content is checked first, so the contact message only appears once content is
				// present; the contact passes if either the phone or QQ number check accepts it.
				if (TextUtils.isEmpty(content)) {
					showToast("反馈内容为空");
				}
				else if (!(StringUtils.isPhoneNumber(contact) || StringUtils.isValidQqNumber(contact))) {
					showToast("联系方式格式不正确");
				}
				else {
					submitFeedback(content, contact);
				}
				NBSEventTraceEngine.onClickEventExit();
			}
		});
	}

	protected void submitFeedback(String content, String contact) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The contact goes out as "tel" whichever of the two checks accepted it.
		params.put("uid", App.getAccount(context).getUid());
		params.put("content", content);
		params.put("tel", contact);
		requestData("https://api.learning.example/App/feedback.ashx", params);
	}

	@Override
	protected void onJsonResponse(JSONObject responseObj, int requestType) {
		// The response content is not read; any call here counts as success.
		super.onJsonResponse(responseObj, requestType);
		showDialog("意见反馈成功", new OnDialogButtonClickListener() {

			@Override
			public void onButtonClick(int which, View view) {
				// Every dialog button closes the screen.
				finish();
			}
		});
	}

}
