// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMGroupTipsElem extends TIMElem {
	private final TIMGroupTipsType tipsType;
	private final String opUser;
	private final TIMUserProfile opUserInfo;

	public TIMGroupTipsElem(TIMGroupTipsType tipsType, String opUser, TIMUserProfile opUserInfo) {
		this.tipsType = tipsType;
		this.opUser = opUser;
		this.opUserInfo = opUserInfo;
	}

	public TIMGroupTipsType getTipsType() {
		return tipsType;
	}

	public String getOpUser() {
		return opUser;
	}

	public TIMUserProfile getOpUserInfo() {
		return opUserInfo;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.GroupTips;
	}
}
