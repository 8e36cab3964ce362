// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

import java.util.List;

public interface TIMMessageListener {
	/** Return true to stop the messages from reaching the listeners added after this one. */
	boolean onNewMessages(List<TIMMessage> msgs);
}
