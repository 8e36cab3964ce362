// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

import java.util.List;

public class TIMGroupManager {
	private static final TIMGroupManager instance = new TIMGroupManager();

	private TIMGroupManager() {
	}

	public static TIMGroupManager getInstance() {
		return instance;
	}

	/**
	 * Joins an existing group at once (no approval). Errors: 6014 not logged in, 10010 no such
	 * group, 10013 already a member.
	 */
	public void applyJoinGroup(String groupId, String reason, TIMCallBack callback) {
		TIMManager manager = TIMManager.getInstance();
		synchronized (manager) {
			String user = manager.getLoginUser();
			if (user == null) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			TIMManager.Group group = manager.groups.get(groupId);
			if (group == null) {
				TIMManager.postError(callback, TIMManager.ERR_GROUP_NOT_FOUND, "group not found");
				return;
			}
			if (!group.members.add(user)) {
				TIMManager.postError(callback, TIMManager.ERR_ALREADY_GROUP_MEMBER, "already a group member");
				return;
			}
		}
		TIMManager.postSuccess(callback);
	}

	/**
	 * Creates a group with the login user and the given members in it; onSuccess gets the group id
	 * (a new one when groupId is empty). Errors: 6014 not logged in, 10025 the id is in use.
	 */
	public void createGroup(String type, List<String> members, String name, String groupId, final TIMValueCallBack<String> callback) {
		TIMManager manager = TIMManager.getInstance();
		final String id;
		synchronized (manager) {
			String user = manager.getLoginUser();
			if (user == null) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			id = (groupId == null || groupId.length() == 0) ? manager.newGroupId() : groupId;
			if (manager.groups.containsKey(id)) {
				TIMManager.postError(callback, TIMManager.ERR_GROUP_ID_IN_USE, "group id in use");
				return;
			}
			TIMManager.Group group = new TIMManager.Group(id, type, name);
			group.members.add(user);
			if (members != null) {
				group.members.addAll(members);
			}
			manager.groups.put(id, group);
		}
		if (callback != null) {
			TIMManager.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(id);
				}
			});
		}
	}

	/** Leaves a group. Errors: 6014 not logged in, 10010 no such group, 10007 not a member. */
	public void quitGroup(String groupId, TIMCallBack callback) {
		TIMManager manager = TIMManager.getInstance();
		synchronized (manager) {
			String user = manager.getLoginUser();
			if (user == null) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			TIMManager.Group group = manager.groups.get(groupId);
			if (group == null) {
				TIMManager.postError(callback, TIMManager.ERR_GROUP_NOT_FOUND, "group not found");
				return;
			}
			if (!group.members.remove(user)) {
				TIMManager.postError(callback, TIMManager.ERR_NOT_GROUP_MEMBER, "not a group member");
				return;
			}
		}
		TIMManager.postSuccess(callback);
	}
}
