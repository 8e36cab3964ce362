// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
	private final List<TIMElem> elems = new ArrayList<TIMElem>();
	TIMConversation conversation;
	String sender;
	TIMUserProfile senderProfile;
	/** Seconds; 0 until the message is sent. */
	long timestamp;
	TIMMessageStatus status = TIMMessageStatus.Sending;

	/** 0 when added; 1 for a null element. */
	public int addElement(TIMElem elem) {
		if (elem == null) {
			return 1;
		}
		elems.add(elem);
		return 0;
	}

	public int getElementCount() {
		return elems.size();
	}

	public TIMElem getElement(int i) {
		if (i < 0 || i >= elems.size()) {
			return null;
		}
		return elems.get(i);
	}

	/** The conversation the message was sent in; null before it is sent. */
	public TIMConversation getConversation() {
		return conversation;
	}

	public String getSender() {
		return sender;
	}

	public TIMUserProfile getSenderProfile() {
		return senderProfile;
	}

	/** True when the sender is the user logged in now. */
	public boolean isSelf() {
		return sender != null && sender.equals(TIMManager.getInstance().getLoginUser());
	}

	public long timestamp() {
		return timestamp;
	}

	public TIMMessageStatus status() {
		return status;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("TIMMessage{sender=").append(sender).append(", time=").append(timestamp)
				.append(", status=").append(status).append(", elems=[");
		for (TIMElem e : elems) {
			sb.append(e.getType());
			if (e instanceof TIMTextElem) {
				sb.append(':').append(((TIMTextElem) e).getText());
			}
			sb.append(' ');
		}
		return sb.append("]}").toString();
	}
}
