// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMProfileSystemElem extends TIMElem {
	private final TIMProfileSystemType subType;
	private final String nickName;

	public TIMProfileSystemElem(TIMProfileSystemType subType, String nickName) {
		this.subType = subType;
		this.nickName = nickName;
	}

	public TIMProfileSystemType getSubType() {
		return subType;
	}

	public String getNickName() {
		return nickName;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.ProfileTips;
	}
}
