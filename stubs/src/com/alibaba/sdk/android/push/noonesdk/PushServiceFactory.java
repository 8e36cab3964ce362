// Stand-in for the Alibaba cloud push SDK (see CloudPushService).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.MessageReceiver;

public final class PushServiceFactory {
	private static Context registered;
	private static int sent;

	private static final CloudPushService SERVICE = new CloudPushService() {
		@Override
		public void register(Context context, CommonCallback callback) {
			registered = context.getApplicationContext();
			callback.onSuccess(getDeviceId());
		}

		@Override
		public String getDeviceId() {
			return registered == null ? null : "standin-device";
		}
	};

	private PushServiceFactory() {
	}

	public static void init(Context context) {
	}

	public static CloudPushService getCloudPushService() {
		return SERVICE;
	}

	/**
	 * Test hook (no counterpart in the real SDK): pushes a message to the registered device, as a
	 * broadcast to the app's MessageReceiver; false when no device has registered.
	 */
	public static synchronized boolean send(String title, String content) {
		if (registered == null) {
			return false;
		}
		registered.sendBroadcast(new Intent(MessageReceiver.ACTION_MESSAGE).setPackage(registered.getPackageName())
				.putExtra("id", String.valueOf(++sent)).putExtra("title", title).putExtra("content", content));
		return true;
	}

	/** Test hook: forgets the registration. */
	public static synchronized void reset() {
		registered = null;
	}
}
