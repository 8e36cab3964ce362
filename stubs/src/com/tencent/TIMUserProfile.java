// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMUserProfile {
	private final String identifier;
	String nickName = "";
	String faceUrl = "";

	public TIMUserProfile(String identifier, String nickName, String faceUrl) {
		this.identifier = identifier;
		this.nickName = nickName == null ? "" : nickName;
		this.faceUrl = faceUrl == null ? "" : faceUrl;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	TIMUserProfile copy() {
		return new TIMUserProfile(identifier, nickName, faceUrl);
	}
}
