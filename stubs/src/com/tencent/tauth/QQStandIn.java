// Stand-in for the QQ open SDK (com.tencent.tauth, not served by any registry): nothing is signed in or shared;
// every request is answered with IUiListener.onCancel() on the main thread unless a test armed a sign-in here.
package com.tencent.tauth;

/**
 * Test hook of the stand-in (no counterpart in the real SDK): arms the answer to the NEXT
 * Tencent.login only; after it (or reset()) sign-in is cancelled again.
 */
public final class QQStandIn {
	private static String nextOpenId;

	private QQStandIn() {
	}

	/** The next login completes with this openid (onComplete gets {ret, openid, access_token, expires_in}). */
	public static synchronized void setNextLogin(String openid) {
		nextOpenId = openid;
	}

	public static synchronized void reset() {
		nextOpenId = null;
	}

	static synchronized String takeLogin() {
		String openid = nextOpenId;
		nextOpenId = null;
		return openid;
	}
}
