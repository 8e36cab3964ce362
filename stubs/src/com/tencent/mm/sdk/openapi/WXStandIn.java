// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served by any registry): sign-in, share and payment
// are never granted by it; every request is answered as cancelled unless a test armed a result through WXStandIn.
// A payment armed as successful is reported, as the pay service does, to the merchant's notify URL (NOTIFY_URL,
// the backend stand-in through stubs/hosts) with its prepay id before the app gets the answer.
package com.tencent.mm.sdk.openapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Test hooks of the stand-in (no counterpart in the real SDK). Each setter arms the answer to the
 * NEXT request of its kind only; after that answer (or reset()) the default applies again:
 * ERR_USER_CANCEL for payments, sign-in and shares.
 */
public final class WXStandIn {
	/** The merchant's payment notification URL, as the merchant gave it to the pay service. */
	static final String NOTIFY_URL = "https://api2.edu-app.example/Api/wxpaynotify.ashx";

	private static Integer nextPayErrCode;
	private static Integer nextAuthErrCode;
	private static String nextAuthCode;
	private static Integer nextShareErrCode;
	private static BaseReq lastRequest;

	private WXStandIn() {
	}

	/** Answer of the next PayReq: BaseResp.ErrCode.ERR_OK (0) = paid (the merchant is notified), -1 = failed, -2 = cancelled. */
	public static synchronized void setNextPayResult(int errCode) {
		nextPayErrCode = errCode;
	}

	/** The next SendAuth.Req is granted (ERR_OK) with this authorisation code. */
	public static synchronized void setNextAuthCode(String code) {
		nextAuthErrCode = BaseResp.ErrCode.ERR_OK;
		nextAuthCode = code;
	}

	/** Answer of the next SendMessageToWX.Req, e.g. BaseResp.ErrCode.ERR_OK = shared. */
	public static synchronized void setNextShareResult(int errCode) {
		nextShareErrCode = errCode;
	}

	/** The last request passed to sendReq (null if none since reset()). */
	public static synchronized BaseReq getLastRequest() {
		return lastRequest;
	}

	public static synchronized void reset() {
		nextPayErrCode = null;
		nextAuthErrCode = null;
		nextAuthCode = null;
		nextShareErrCode = null;
		lastRequest = null;
	}

	static synchronized BaseResp answer(BaseReq req) {
		lastRequest = req;
		BaseResp resp;
		if (req instanceof PayReq) {
			PayResp payResp = new PayResp();
			payResp.prepayId = ((PayReq) req).prepayId;
			payResp.extData = ((PayReq) req).extData;
			payResp.errCode = nextPayErrCode != null ? nextPayErrCode : BaseResp.ErrCode.ERR_USER_CANCEL;
			nextPayErrCode = null;
			if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
				notifyMerchant(payResp.prepayId);
			}
			resp = payResp;
		} else if (req instanceof SendAuth.Req) {
			SendAuth.Resp authResp = new SendAuth.Resp();
			authResp.state = ((SendAuth.Req) req).state;
			authResp.errCode = nextAuthErrCode != null ? nextAuthErrCode : BaseResp.ErrCode.ERR_USER_CANCEL;
			authResp.code = authResp.errCode == BaseResp.ErrCode.ERR_OK ? nextAuthCode : null;
			nextAuthErrCode = null;
			nextAuthCode = null;
			resp = authResp;
		} else if (req instanceof SendMessageToWX.Req) {
			resp = new SendMessageToWX.Resp();
			resp.errCode = nextShareErrCode != null ? nextShareErrCode : BaseResp.ErrCode.ERR_USER_CANCEL;
			nextShareErrCode = null;
		} else {
			return null;
		}
		resp.transaction = req.transaction;
		resp.openId = req.openId;
		return resp;
	}

	/** The pay service's notification of a successful payment: a form POST of the prepay id to NOTIFY_URL. */
	private static void notifyMerchant(String prepayId) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(NOTIFY_URL).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write(("prepayid=" + URLEncoder.encode(prepayId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				while (in.read() >= 0) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
