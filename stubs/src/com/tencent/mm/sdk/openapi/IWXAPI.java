// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served by any registry): sign-in, share and payment
// are never granted by it; every request is answered as cancelled unless a test armed a result through WXStandIn.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	void unregisterApp();

	/**
	 * Reads an answer carried by an intent (as sent to the app's wxapi.WXEntryActivity /
	 * wxapi.WXPayEntryActivity) and hands it to handler.onResp. False when the intent carries none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/**
	 * Sends a request. The answer comes back as an intent that starts the app's
	 * wxapi.WXPayEntryActivity (payments) or wxapi.WXEntryActivity (sign-in, share); that
	 * activity passes it to handleIntent. False when the request is incomplete or no entry
	 * activity exists.
	 */
	boolean sendReq(BaseReq req);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();
}
