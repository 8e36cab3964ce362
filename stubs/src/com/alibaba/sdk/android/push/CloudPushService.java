// Stand-in for the Alibaba cloud push SDK (not served by any registry): nothing is sent over the network;
// a registered device gets the messages a test hands to PushServiceFactory.send, delivered as the SDK does,
// by a broadcast to the app's MessageReceiver.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
	void register(Context context, CommonCallback callback);

	String getDeviceId();
}
