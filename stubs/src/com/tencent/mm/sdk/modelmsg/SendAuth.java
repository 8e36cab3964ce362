// Stand-in for the old WeChat open SDK (com.tencent.mm.sdk, not served by any registry): sign-in, share and payment
// are never granted by it; every request is answered as cancelled unless a test armed a result through WXStandIn.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	/** Command type of a sign-in request and its answer (BaseResp.getType()). */
	public static final int TYPE = 1;

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("_wxapi_sendauth_req_scope", scope);
			bundle.putString("_wxapi_sendauth_req_state", state);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			scope = bundle.getString("_wxapi_sendauth_req_scope");
			state = bundle.getString("_wxapi_sendauth_req_state");
		}
	}

	public static class Resp extends BaseResp {
		/** The authorisation code; set only when the sign-in was granted (errCode ERR_OK). */
		public String code;
		public String state;
		public String url;
		public String lang;
		public String country;

		public Resp() {
		}

		public Resp(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public int getType() {
			return TYPE;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString("_wxapi_sendauth_resp_token", code);
			bundle.putString("_wxapi_sendauth_resp_state", state);
			bundle.putString("_wxapi_sendauth_resp_url", url);
			bundle.putString("_wxapi_sendauth_resp_lang", lang);
			bundle.putString("_wxapi_sendauth_resp_country", country);
		}

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString("_wxapi_sendauth_resp_token");
			state = bundle.getString("_wxapi_sendauth_resp_state");
			url = bundle.getString("_wxapi_sendauth_resp_url");
			lang = bundle.getString("_wxapi_sendauth_resp_lang");
			country = bundle.getString("_wxapi_sendauth_resp_country");
		}
	}
}
