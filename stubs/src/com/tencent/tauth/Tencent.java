// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry): nothing is signed in or shared;
// every request is answered with IUiListener.onCancel() on the main thread (a login armed through QQStandIn completes).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** Sign-in with QQ: answered as cancelled unless QQStandIn armed an openid. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openid = QQStandIn.takeLogin();
		if (openid == null || listener == null) {
			answerCancel(listener);
			return 0;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(new org.json.JSONObject().put("ret", 0).put("openid", openid)
							.put("access_token", "token-" + openid).put("expires_in", 7776000));
				} catch (org.json.JSONException e) {
					listener.onError(new UiError(-1, e.getMessage(), null));
				}
			}
		});
		return 0;
	}

	public void logout(Context context) {
	}

	/** Share to a QQ friend (or to QZone with "cflag" 1): answered as cancelled. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		answerCancel(listener);
	}

	/** Results of the QQ screens; none are started, so there is nothing to hand on. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private static void answerCancel(final IUiListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onCancel();
			}
		});
	}
}
