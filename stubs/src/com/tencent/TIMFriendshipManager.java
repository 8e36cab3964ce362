// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMFriendshipManager {
	private static final TIMFriendshipManager instance = new TIMFriendshipManager();

	private TIMFriendshipManager() {
	}

	public static TIMFriendshipManager getInstance() {
		return instance;
	}

	/** Sets the login user's nickname (carried by the messages sent afterwards). 6014 when not logged in. */
	public void setNickName(String nickName, TIMCallBack callback) {
		TIMManager manager = TIMManager.getInstance();
		synchronized (manager) {
			if (manager.getLoginUser() == null) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			manager.profileOf(manager.getLoginUser()).nickName = nickName == null ? "" : nickName;
		}
		TIMManager.postSuccess(callback);
	}

	/** Sets the login user's avatar url. 6014 when not logged in. */
	public void setFaceUrl(String faceUrl, TIMCallBack callback) {
		TIMManager manager = TIMManager.getInstance();
		synchronized (manager) {
			if (manager.getLoginUser() == null) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			manager.profileOf(manager.getLoginUser()).faceUrl = faceUrl == null ? "" : faceUrl;
		}
		TIMManager.postSuccess(callback);
	}
}
