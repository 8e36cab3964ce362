/*
 * Turns each incoming push message into an unread MessageEntity, stamped with the device's current
 * time, and appends it to the local message table.
 */
package cn.selvenor.alipush;

import android.content.Context;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 接收推送消息，存入本地消息表（未读）
 */
public class PushReceiver extends MessageReceiver {

	@Override
	protected void onMessage(Context context, CPushMessage message) {
		MessageEntity entity = new MessageEntity();
		entity.setMessageTitle(message.getTitle());
		entity.setMessageContent(message.getContent());
		// The pattern uses the default locale and time zone; for example, 9:05 pm gives "… 21:05".
		entity.setCreateTime(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
		entity.setRead(false);
		// A repeated push becomes a second row, since nothing checks for duplicates.
		new MessageDao(context).add(entity);
	}
}
