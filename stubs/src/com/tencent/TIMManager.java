// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service state (login, profiles, groups, histories, listeners) lives here for the whole
 * process. Every callback runs later on the main thread, as with the real service.
 */
public class TIMManager {
	static final int ERR_INVALID_PARAMETERS = 6017;
	static final int ERR_NOT_LOGGED_IN = 6014;
	static final int ERR_NOT_GROUP_MEMBER = 10007;
	static final int ERR_GROUP_NOT_FOUND = 10010;
	static final int ERR_ALREADY_GROUP_MEMBER = 10013;
	static final int ERR_GROUP_ID_IN_USE = 10025;

	private static final TIMManager instance = new TIMManager();

	static class Group {
		final String id;
		final String type;
		final String name;
		final Set<String> members = new LinkedHashSet<String>();

		Group(String id, String type, String name) {
			this.id = id;
			this.type = type;
			this.name = name;
		}
	}

	private String loginUser;
	private boolean groupInfoStorage;
	private int groupSeq;
	private final List<TIMMessageListener> listeners = new ArrayList<TIMMessageListener>();
	private final Map<String, TIMUserProfile> profiles = new HashMap<String, TIMUserProfile>();
	final Map<String, Group> groups = new HashMap<String, Group>();
	private final Map<String, TIMConversation> conversations = new HashMap<String, TIMConversation>();
	private final Map<String, List<TIMMessage>> histories = new HashMap<String, List<TIMMessage>>();

	private TIMManager() {
	}

	public static TIMManager getInstance() {
		return instance;
	}

	/** Any non-empty identifier with a non-empty userSig is accepted; it becomes the login user. */
	public void login(int sdkAppId, TIMUser user, String userSig, final TIMCallBack callback) {
		// Unlike the real SDK, which has the server check userSig, this stub checks only that the
		// identifier and userSig are non-empty and ignores sdkAppId; any such pair logs in.
		if (user == null || TextUtils.isEmpty(user.getIdentifier()) || TextUtils.isEmpty(userSig)) {
			postError(callback, ERR_INVALID_PARAMETERS, "invalid parameters");
			return;
		}
		synchronized (this) {
			loginUser = user.getIdentifier();
			if (!profiles.containsKey(loginUser)) {
				profiles.put(loginUser, new TIMUserProfile(loginUser, "", ""));
			}
		}
		postSuccess(callback);
	}

	public synchronized String getLoginUser() {
		return loginUser;
	}

	public synchronized void enableGroupInfoStorage(boolean enable) {
		// This stub only stores the flag and nothing reads it. The real SDK uses the setting to
		// keep group information on the device.
		groupInfoStorage = enable;
	}

	public synchronized void addMessageListener(TIMMessageListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeMessageListener(TIMMessageListener listener) {
		listeners.remove(listener);
	}

	public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
		String key = type.name() + ":" + peer;
		TIMConversation conversation = conversations.get(key);
		if (conversation == null) {
			conversation = new TIMConversation(type, peer);
			conversations.put(key, conversation);
		}
		return conversation;
	}

	synchronized TIMUserProfile profileOf(String identifier) {
		TIMUserProfile profile = profiles.get(identifier);
		if (profile == null) {
			profile = new TIMUserProfile(identifier, "", "");
			profiles.put(identifier, profile);
		}
		return profile;
	}

	synchronized String newGroupId() {
		groupSeq++;
		return "@TGS#" + groupSeq;
	}

	private synchronized List<TIMMessage> historyOf(TIMConversation conversation) {
		String key = conversation.getType().name() + ":" + conversation.getPeer();
		List<TIMMessage> list = histories.get(key);
		if (list == null) {
			list = new ArrayList<TIMMessage>();
			histories.put(key, list);
		}
		return list;
	}

	void send(final TIMConversation conversation, final TIMMessage msg, final TIMValueCallBack<TIMMessage> callback) {
		int err = 0;
		String desc = null;
		synchronized (this) {
			if (msg == null) {
				postError(callback, ERR_INVALID_PARAMETERS, "invalid parameters");
				return;
			}
			msg.conversation = conversation;
			msg.sender = loginUser;
			msg.senderProfile = loginUser == null ? null : profileOf(loginUser).copy();
			msg.timestamp = System.currentTimeMillis() / 1000;
			msg.status = TIMMessageStatus.Sending;
			if (loginUser == null) {
				err = ERR_NOT_LOGGED_IN;
				desc = "not logged in";
			} else if (msg.getElementCount() == 0 || conversation.getType() == TIMConversationType.System
					|| conversation.getType() == TIMConversationType.Invalid) {
				err = ERR_INVALID_PARAMETERS;
				desc = "invalid parameters";
			} else if (conversation.getType() == TIMConversationType.Group) {
				Group group = groups.get(conversation.getPeer());
				if (group == null) {
					err = ERR_GROUP_NOT_FOUND;
					desc = "group not found";
				} else if (!group.members.contains(loginUser)) {
					err = ERR_NOT_GROUP_MEMBER;
					desc = "not a group member";
				}
			}
		}
		final int code = err;
		final String text = desc;
		// Whether the send works or fails is decided here, under the lock, and never by a server.
		// The outcome only reaches the caller later on the main thread, so the message stays
		// Sending until the posted task runs.
		post(new Runnable() {
			@Override
			public void run() {
				if (code != 0) {
					msg.status = TIMMessageStatus.SendFail;
					if (callback != null) {
						callback.onError(code, text);
					}
					return;
				}
				msg.status = TIMMessageStatus.SendSucc;
				List<TIMMessageListener> targets;
				synchronized (TIMManager.this) {
					historyOf(conversation).add(msg);
					targets = new ArrayList<TIMMessageListener>(listeners);
				}
				if (callback != null) {
					callback.onSuccess(msg);
				}
				if (conversation.getType() == TIMConversationType.Group) {
					List<TIMMessage> msgs = new ArrayList<TIMMessage>();
					msgs.add(msg);
					for (TIMMessageListener listener : targets) {
						if (listener.onNewMessages(msgs)) {
							break;
						}
					}
				}
			}
		});
	}

	void history(TIMConversation conversation, int count, TIMMessage lastMsg, final TIMValueCallBack<List<TIMMessage>> callback) {
		final List<TIMMessage> result = new ArrayList<TIMMessage>();
		synchronized (this) {
			if (loginUser == null) {
				postError(callback, ERR_NOT_LOGGED_IN, "not logged in");
				return;
			}
			List<TIMMessage> list = historyOf(conversation);
			int end = list.size();
			if (lastMsg != null) {
				end = list.indexOf(lastMsg);
				if (end < 0) {
					end = 0;
					while (end < list.size() && list.get(end).timestamp() < lastMsg.timestamp()) {
						end++;
					}
				}
			}
			int start = Math.max(0, end - Math.max(0, count));
			result.addAll(list.subList(start, end));
		}
		Collections.reverse(result);
		post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onSuccess(result);
				}
			}
		});
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void postSuccess(final TIMCallBack callback) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}

	static void postError(final TIMCallBack callback, final int code, final String desc) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onError(code, desc);
			}
		});
	}

	static void postError(final TIMValueCallBack<?> callback, final int code, final String desc) {
		if (callback == null) {
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onError(code, desc);
			}
		});
	}
}
