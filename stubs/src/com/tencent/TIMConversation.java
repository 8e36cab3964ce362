// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

import java.util.List;

public class TIMConversation {
	private final TIMConversationType type;
	private final String peer;

	TIMConversation(TIMConversationType type, String peer) {
		this.type = type;
		this.peer = peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	/** The peer: the group id for a group conversation (the SDK's own spelling). */
	public String getIdentifer() {
		return peer;
	}

	public String getPeer() {
		return peer;
	}

	/**
	 * Sends a message. It is marked Sending at once; later on the main thread it becomes SendSucc,
	 * is appended to this conversation's history, callback.onSuccess(msg) runs and (group
	 * conversation) the registered TIMMessageListeners get it. Not logged in (6014), not a member of
	 * the group (10007), an unknown group (10010) or an empty message (6017) end in SendFail and
	 * callback.onError.
	 */
	public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> callback) {
		TIMManager.getInstance().send(this, msg, callback);
	}

	/**
	 * Up to count messages of the history older than lastMsg (the newest ones when lastMsg is
	 * null), newest first, on the main thread.
	 */
	public void getMessage(int count, TIMMessage lastMsg, TIMValueCallBack<List<TIMMessage>> callback) {
		TIMManager.getInstance().history(this, count, lastMsg, callback);
	}
}
