// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMGroupSystemElem extends TIMElem {
	private final TIMGroupSystemElemType subtype;
	private final String opUser;
	private final TIMUserProfile opUserInfo;

	public TIMGroupSystemElem(TIMGroupSystemElemType subtype, String opUser, TIMUserProfile opUserInfo) {
		this.subtype = subtype;
		this.opUser = opUser;
		this.opUserInfo = opUserInfo;
	}

	public TIMGroupSystemElemType getSubtype() {
		return subtype;
	}

	public String getOpUser() {
		return opUser;
	}

	public TIMUserProfile getOpUserInfo() {
		return opUserInfo;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.GroupSystem;
	}
}
