// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served by any registry): sign-in, share and payment
// are never granted by it; every request is answered as cancelled unless a test armed a result through WXStandIn.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public final class WXMediaMessage {
	/** The content of a message: a web page, an image ... */
	public interface IMediaObject {
		int TYPE_IMAGE = 2;
		int TYPE_URL = 5;

		int type();

		boolean checkArgs();
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
		this(null);
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/**
	 * Takes the thumbnail's bytes at once (JPEG), so the caller may recycle the bitmap right after.
	 */
	public final void setThumbImage(Bitmap bitmap) {
		thumbData = WXImageObject.compress(bitmap, Bitmap.CompressFormat.JPEG);
	}
}
