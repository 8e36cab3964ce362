// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry): nothing is signed in or shared;
// every request is answered with IUiListener.onCancel() on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {
	private final String appId;
	private final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public String getAppId() {
		return appId;
	}

	/** Sign-in with QQ: answered as cancelled. */
	public int login(Activity activity, String scope, IUiListener listener) {
		answerCancel(listener);
		return 0;
	}

	public void logout(Context context) {
	}

	public boolean isSessionValid() {
		return false;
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
