/*
 * Lets the user choose between creating a new account and binding an existing one, and opens
 * BindAct for a result in both cases. It passes the "create_now" state only for creation. When
 * BindAct returns result code 1, the three extras are copied into a new intent. That intent is
 * returned to this screen's own caller with result code 2, and this screen finishes too, so both
 * screens close together.
 */
package cn.selvenor.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.selvenor.R;
import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LogInActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

/**
 * 选择创建新账号或绑定已有账号
 * 
 *
 */
public class CheckBindAct extends BaseActivity implements View.OnClickListener
{
	private TextView loginMethodView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkbind);
		loginMethodView = (TextView)findViewById(R.id.login_method);
		findViewById(R.id.create_now).setOnClickListener(this);
		findViewById(R.id.bind_now).setOnClickListener(this);
		findViewById(R.id.bkw_login_back).setOnClickListener(this);

		// LogInActivity.wxCode is a shared static, and only "1" selects the first prompt text; any
		// other value, including null, selects the second.
		if("1".equals(LogInActivity.wxCode))
			loginMethodView.setText("只差一步完成设置，以后即可使用微信登录");
		else
			loginMethodView.setText("只差一步完成设置，以后即可使用QQ登录");
	}

	@Override
	public void onClick(View view) {
		NBSEventTraceEngine.onClickEventEnter(view, this);
		switch (view.getId()) {
			case R.id.bkw_login_back:{
				finish();
			}break;
			//创建并绑定
			case R.id.create_now:{
				Intent intent = new Intent(this, BindAct.class);
				intent.putExtra("state","create_now");
				// Both choices use request code 0, and onActivityResult ignores requestCode,
				// relying only on the result code.
				startActivityForResult(intent, 0);
			}break;
			//已有账号直接绑定
			case R.id.bind_now:{
				Intent intent = new Intent(this, BindAct.class);
				startActivityForResult(intent, 0);
			}break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than 1, such as backing out of BindAct, leaves this screen open so the
		// user can choose again.
		if (resultCode == 1)//绑定成功
		{
			//返回参数给调用方
			Intent intent = new Intent();
			intent.putExtra("userNb", data.getStringExtra("userNb"));
			intent.putExtra("userPwd", data.getStringExtra("userPwd"));
			intent.putExtra("isExistUser", data.getStringExtra("isExistUser"));
			// Result code 2 tells this screen's caller that the returned extras come from a
			// completed bind or create flow.
			setResult(2, intent);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}


}
