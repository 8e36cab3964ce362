// Stand-in for the Alibaba cloud push SDK (see CloudPushService): the app declares a subclass in its
// manifest for the action below and receives each pushed message in onMessage.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

public abstract class MessageReceiver extends BroadcastReceiver {
	public static final String ACTION_MESSAGE = "com.alibaba.push2.action.MESSAGE_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, new CPushMessage(intent.getStringExtra("id"), intent.getStringExtra("title"), intent.getStringExtra("content")));
		}
	}

	protected abstract void onMessage(Context context, CPushMessage message);
}
