/*
 * Receives WeChat SDK callbacks for login and share requests and passes each incoming intent to
 * the first API handle that exists, the login screen's before the base activity's. Login results
 * (type 1) are not acted on here; they only set static flags and the auth code on LogInActivity
 * for that screen to read. Share results (type 2) show a toast for cancel or success and close the
 * activity. Every handled response ends with finish().
 */
package cn.selvenor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.selvenor.main.BaseActivity;
import cn.selvenor.main.LogInActivity;
import cn.selvenor.view.CustomToast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If neither handle is set, the intent is not passed to the SDK, so onReq and onResp are
		// not called for it.
		if(LogInActivity.wxApi2 != null){
			LogInActivity.wxApi2.handleIntent(getIntent(), this);
		}else if(BaseActivity.wxApi != null){
			BaseActivity.wxApi.handleIntent(getIntent(), this);
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Each response is first handled by error code and then by type; only types 1 and 2 have
		// any effect.
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				switch (resp.getType()) {
					case 1://微信登录
						LogInActivity.wxLoginDenied = true;
						break;
					case 2://微信分享
						finish();
						break;
					default:
						break;
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				switch (resp.getType()) {
					case 1://微信登录
						LogInActivity.wxLoginCancelled = true;
						break;
					case 2://微信分享
						CustomToast.makeText(WXEntryActivity.this, "取消分享", 0).show();
						finish();
						break;
					default:
						break;
				}
				break;
			case BaseResp.ErrCode.ERR_OK:
				switch (resp.getType()) {
					case 1://微信登录
						if (LogInActivity.wxLoginPending) {
							// On success while a login is pending, the SendAuth code is stored in
							// wxUserName and the method returns early, so wxLoginPending stays
							// true.
							LogInActivity.wxUserName = ((SendAuth.Resp) resp).code;
							finish();
							return;
						}
						break;
					case 2://微信分享
						CustomToast.makeText(WXEntryActivity.this, "分享成功", 0).show();
						finish();
						break;
					default:
						break;
				}
				break;
			default:
				switch (resp.getType()) {
					case 1://微信登录
						LogInActivity.wxLoginFailed = true;
						break;
					case 2://微信分享
						finish();
						break;
					default:
						break;
				}
				break;
		}
		// Every type 1 response that did not return early clears the pending flag, whether it was
		// denied, cancelled, failed or not pending.
		switch (resp.getType()) {
			case 1://微信登录
				LogInActivity.wxLoginPending = false;
				break;
			case 2://微信分享
				finish();
				break;
			default:
				break;
		}
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent uses the same handle order as onCreate, and the activity closes after
		// dispatch even when no handle exists.
		if(LogInActivity.wxApi2 != null) {
			setIntent(intent);
			LogInActivity.wxApi2.handleIntent(intent, this);
			finish();
		}else if(BaseActivity.wxApi != null) {
			setIntent(intent);
			BaseActivity.wxApi.handleIntent(intent, this);
			finish();
		}else
			finish();

	}

	@Override
	protected void onDestroy() {
		// Only the login screen's handle is unregistered; BaseActivity.wxApi is left registered.
		if(LogInActivity.wxApi2 != null)
			LogInActivity.wxApi2.unregisterApp();
		super.onDestroy();
	}
}
