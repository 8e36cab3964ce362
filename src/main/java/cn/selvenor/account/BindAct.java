/*
 * Collects an account and password, checks them, and hands them back to the calling screen as a
 * result instead of submitting them itself. A "state" extra of "create_now" switches the screen to
 * its create-account form: the agreement is shown, numeric input and phone-number wording are
 * used, and isExistUser becomes "0". The login button runs the checks in order. On success it
 * returns result code 1 with the extras userNb, userPwd and isExistUser, then finishes. Other
 * links open password retrieval or SMS login.
 */
package cn.selvenor.account;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import util.StringUtils;

import cn.selvenor.App;
import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.SmsLoginAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 绑定账号, 创建账号
 * 
 */
public class BindAct extends BaseActivity
{
	private EditText accountEdit;
	private EditText passwordEdit;

	private String account;
	private String password;

	/**
	 * The mode field is not read anywhere in this class.
	 */
	private final int mode = 1;
	/**
	 * 是否是存在的用户（1、是；0、否）
	 */
	private String isExistUser = "1";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.activity_bind);
		accountEdit = (EditText) findViewById(R.id.txt_account);
		passwordEdit = (EditText) findViewById(R.id.txt_password);

		// Any other state value, or no extra at all, keeps the layout's default
		// bind-existing-account form with isExistUser "1".
		if("create_now".equals(getIntent().getStringExtra("state")))
		{
			//显示用户协议
			findViewById(R.id.lbl_user_agreement_lyt).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.button_txt)).setText("创建并绑定");
			((EditText) findViewById(R.id.txt_account)).setHint("请输入您的手机号码");
			((EditText) findViewById(R.id.txt_password)).setHint("设置密码");
			// Marks the result as a new account, so the caller can tell creation apart from
			// binding.
			isExistUser = "0";
			accountEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		((TextView) findViewById(R.id.tvTitle_layout_login_title)).setText("关联帮考网账号");
		findViewById(R.id.bkw_login_back).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each click handler is wrapped in matching enter and exit trace calls around its
				// real work.
				NBSEventTraceEngine.onClickEventEnter(v, this);
				finish();
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// 找回密码
		findViewById(R.id.lbl_find_password).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				NBSEventTraceEngine.onClickEventEnter(v, this);
				startActivity(new Intent(context, RetrievePasswordAct.class));
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		//短信验证登录
		findViewById(R.id.tvSmsLogin_activity_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTraceEngine.onClickEventEnter(view, this);
				Intent intent=new Intent(context, SmsLoginAct.class);
				startActivityForResult(intent,1);
				NBSEventTraceEngine.onClickEventExit();
			}
		});

		// Checks run in a fixed order and stop at the first failure, showing one toast. The order
		// is: account not empty, account is a phone number or email, password not empty, password
		// at least 6 characters. For example, account "abc" fails the format check, and password
		// "12345" fails the length check. All values are trimmed, so " 123456 " passes as
		// "123456".
		findViewById(R.id.btn_login).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				NBSEventTraceEngine.onClickEventEnter(v, this);
				if (!TextUtils.isEmpty(accountEdit.getText().toString().trim()))
				{
					if(StringUtils.isPhoneNumber(accountEdit.getText().toString().trim()) ||
							StringUtils.isEmail(accountEdit.getText().toString().trim()))
					{
						if (!TextUtils.isEmpty(passwordEdit.getText().toString().trim()))
						{
							if (passwordEdit.getText().toString().trim().length() >= 6)
							{
								account = accountEdit.getText().toString().trim();
								password = passwordEdit.getText().toString().trim();
								Intent intent = new Intent();
								intent.putExtra("userNb", account);
								intent.putExtra("userPwd", password);
								intent.putExtra("isExistUser", isExistUser);
								// Result code 1 is the value CheckBindAct.onActivityResult waits
								// for before it forwards the extras.
								setResult(1, intent);
								finish();
							}
							else
							{
								showToast("密码长度低于6位");
							}
						}
						else
						{
							showToast("密码不能为空");
						}
					}else {
						if("0".equals(isExistUser))
							showToast("您输入的手机号码错误");
						else
							showToast("您输入的帮考网账号错误");
					}
				}
				else
				{
					if("0".equals(isExistUser))
						showToast("手机号不能为空");
					else
						showToast("账号号不能为空");
				}
				NBSEventTraceEngine.onClickEventExit();
			}

		});

		// Both focus listeners ignore hasFocus and simply recolor both underlines, so whichever
		// listener runs last decides which line is highlighted.
		accountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				findViewById(R.id.txt_account_line).setBackgroundColor(
						getResources().getColor(R.color.lbl_blue));
				findViewById(R.id.txt_password_line).setBackgroundColor(
						Color.parseColor("#bababa"));
			}
		});

		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				findViewById(R.id.txt_account_line).setBackgroundColor(
						Color.parseColor("#bababa"));
				findViewById(R.id.txt_password_line).setBackgroundColor(
						getResources().getColor(R.color.lbl_blue));
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}
}
