package cn.selvenor.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.selvenor.App;
import cn.selvenor.AppKeys;
import cn.selvenor.R;
import cn.selvenor.account.CheckBindAct;
import cn.selvenor.account.LoginAct;
import cn.selvenor.account.RegisterTelAct;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 登录入口：账号登录、注册、微信登录。登录超时（cn.bkw.action.login）也进入此页面。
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
	public static boolean wxLoginDenied = false;
	public static boolean wxLoginCancelled = false;
	public static boolean wxLoginFailed = false;
	/** 微信授权返回的code */
	public static String wxUserName;

	private static final int BIND_REQUEST_CODE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		setContentView(R.layout.act_log_in);
		findViewById(R.id.btn_log_in_account).setOnClickListener(this);
		findViewById(R.id.btn_log_in_register).setOnClickListener(this);
		findViewById(R.id.tv_log_in_weixin).setOnClickListener(this);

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
			showToast(wxLoginCancelled ? "已取消微信登录" : "微信登录失败");
			wxLoginDenied = false;
			wxLoginCancelled = false;
			wxLoginFailed = false;
			wxLoginPending = false;
		} else if (wxLoginPending && wxUserName != null) {
			wxLoginPending = false;
			// 授权成功后绑定账号
			startActivityForResult(new Intent(context, CheckBindAct.class), BIND_REQUEST_CODE);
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
			wxUserName = null;
			wxLoginPending = true;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "login";
			wxApi2.sendReq(req);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CheckBindAct以结果码2返回绑定的账号和密码，用该账号登录
		if (requestCode == BIND_REQUEST_CODE && resultCode == 2 && data != null) {
			Intent intent = new Intent(context, LoginAct.class);
			intent.putExtra("user", data.getStringExtra("userNb"));
			intent.putExtra("pwd", data.getStringExtra("userPwd"));
			intent.putExtra("registerSuccess", "1".equals(data.getStringExtra("isExistUser")));
			startActivity(intent);
		}
	}
}
