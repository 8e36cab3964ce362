// Stand-in for the Alibaba cloud push SDK (see CloudPushService).
package com.alibaba.sdk.android.push;

public interface CommonCallback {
	void onSuccess(String response);

	void onFailed(String errorCode, String errorMessage);
}
