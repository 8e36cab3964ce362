// Stand-in for the Tencent IM SDK (TIM*, not served by any registry): a small in-process chat service. Login,
// groups, conversations and messages live in this process only; nothing goes over the network.
package com.tencent;

public class TIMFaceElem extends TIMElem {
	private byte[] data;

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public TIMElemType getType() {
		return TIMElemType.Face;
	}
}
