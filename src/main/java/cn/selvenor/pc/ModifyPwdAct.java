/*
 * Lets a signed-in user change their password. The submit handler checks the three fields in a
 * fixed order and stops at the first failure. Only then does changePassword encrypt both passwords
 * and post them, along with the session id and uid from App.getAccount, under request code 1. When
 * the response arrives, onJsonResponse stores the new password in default shared preferences and
 * passes the JSON to the handler, and onHandleMessage shows a success dialog that closes the
 * screen.
 */
package cn.selvenor.pc;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.view.BaseDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import util.CipherUtil;

public class ModifyPwdAct extends BaseActivity{
	
	/**
	 * Kept as a field so onJsonResponse can read the new password again after the request returns;
	 * the submit listener looks up its own copies of all three fields.
	 */
	private EditText newPwdEdit;

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		App.addActivity(this);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.activity_modify_pwd);
		newPwdEdit = (EditText) findViewById(R.id.new_pwd);
		
		findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks below run in order and return at the first failure: empty old, empty
				// new, empty confirmation, new shorter than 6, new equal to old, confirmation
				// mismatch. Only input that passes every check reaches changePassword.
				String oldPwd = ((EditText)findViewById(R.id.old_pwd)).getText().toString();
				String newPwd = ((EditText)findViewById(R.id.new_pwd)).getText().toString();
				String confirmPwd = ((EditText)findViewById(R.id.confirm_pwd)).getText().toString();
				
				if(TextUtils.isEmpty(oldPwd)){
					ModifyPwdAct.this.showToast("请输入原始密码");
					return;
				}
				if(TextUtils.isEmpty(newPwd)){
					ModifyPwdAct.this.showToast("请输入新密码");
					return;
				}
				if(TextUtils.isEmpty(confirmPwd)){
					ModifyPwdAct.this.showToast("请再次输入密码");
					return;
				}
				// Length is counted in chars. For example "abc12" (5) is rejected here, even if it
				// would also have failed the later checks.
				if(newPwd.length() < 6){
					ModifyPwdAct.this.showToast("密码长度低于6位");
					return;
				}
				if(oldPwd.equals(newPwd)){
					ModifyPwdAct.this.showToast("新密码必须与原始密码不同");
					return;
				}
				if(!confirmPwd.equals(newPwd)){
					ModifyPwdAct.this.showToast("两次输入的密码不一致");
					return;
				}
				changePassword(oldPwd, newPwd);
			}
		});
		
		// Each of the three focus listeners colours its own field's underline with lbl_blue and
		// resets the other two to grey. The last field to fire wins, so whichever input was
		// touched last stays highlighted.
		findViewById(R.id.old_pwd).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.lbl_password_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.lbl_new_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.lbl_repeat_pwd_line).setBackgroundColor(Color.parseColor("#bababa"));
			}
		});
		
		findViewById(R.id.new_pwd).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.lbl_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.lbl_new_password_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.lbl_repeat_pwd_line).setBackgroundColor(Color.parseColor("#bababa"));
			}
		});
		
		findViewById(R.id.confirm_pwd).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				findViewById(R.id.lbl_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.lbl_new_password_line).setBackgroundColor(Color.parseColor("#bababa"));
				findViewById(R.id.lbl_repeat_pwd_line).setBackgroundColor(getResources().getColor(R.color.lbl_blue));
			}
		});
	}

	/**
	 * Request code 1 ties this call to the case 1 branch in onJsonResponse. Session id and uid
	 * come from the current App account.
	 */
	protected void changePassword(String oldPwd, String newPwd) {
		List<NameValuePair> list=new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("sessionid", App.getAccount(context).getSessionid()));
		list.add(new BasicNameValuePair("uid", App.getAccount(context).getUid()));
		// Both passwords go through CipherUtil.encrypt with the same key before being sent, so the
		// raw text never goes into the parameter list.
		list.add(new BasicNameValuePair("oldpwd", CipherUtil.encrypt(oldPwd, "YOUR_PASSWORD_KEY")));
		list.add(new BasicNameValuePair("newpwd", CipherUtil.encrypt(newPwd, "YOUR_PASSWORD_KEY")));
		requestWithParams("https://api2.study.example/Api/editpwd.ashx", list, 1);
	}
	
	@Override
	protected void onJsonResponse(JSONObject json, int requestCode) {
		// The base class runs first. Then case 1 handles only the password request; any other
		// request code falls through and does nothing here.
		super.onJsonResponse(json, requestCode);

		switch (requestCode) {
		case 1:
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// Stored under "account_pwd" with a different key than the one used for the request.
			// The value is read from the field at response time and trimmed.
			editor.putString("account_pwd", CipherUtil.encrypt(newPwdEdit.getText().toString().trim(), "YOUR_CIPHER_KEY"));
			editor.commit();
			// The JSON is handed to the handler as message 0, and onHandleMessage turns that into
			// the success dialog.
			handler.obtainMessage(0, json).sendToTarget();
			break;
		}
	}
	
	@Override
	protected void onHandleMessage(Message msg) {
		super.onHandleMessage(msg);
		switch (msg.what) {
		case 0:
			// Tapping any dialog button finishes the activity and returns the user to the previous
			// screen.
			showDialog("修改密码成功", new BaseDialog.OnDialogButtonClickListener() {
				@Override
				public void onButtonClick(int whichButton, View v) {
					finish();
				}
			});
			break;
		}
	}

}
