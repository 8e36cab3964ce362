// Stand-in for the Alibaba MAN mobile analytics SDK (not served by any registry): user events are not recorded.
package com.alibaba.sdk.android.man;

public class MANAnalytics {
	public void updateUserAccount(String nick, String userId) {
	}

	public void userRegister(String nick) {
	}
}
