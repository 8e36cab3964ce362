// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served by any registry): sign-in, share and payment
// are never granted by it; every request is answered as cancelled unless a test armed a result through WXStandIn.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;
	public String imagePath;

	public WXImageObject() {
	}

	/** Takes the image's bytes at once (PNG); a null bitmap leaves imageData null. */
	public WXImageObject(Bitmap bitmap) {
		imageData = compress(bitmap, Bitmap.CompressFormat.PNG);
	}

	public WXImageObject(byte[] data) {
		imageData = data;
	}

	@Override
	public int type() {
		return TYPE_IMAGE;
	}

	@Override
	public boolean checkArgs() {
		return (imageData != null && imageData.length > 0) || (imagePath != null && imagePath.length() > 0);
	}

	static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
		if (bitmap == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(format, 85, out);
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
