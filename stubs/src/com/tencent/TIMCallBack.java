// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public interface TIMCallBack {
	void onError(int code, String desc);

	void onSuccess();
}
