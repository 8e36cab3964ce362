// Stand-in for the Alibaba MAN mobile analytics SDK (not served by any registry): no analytics are sent.
package com.alibaba.sdk.android.man;

public class MANServiceProvider {
	private static final MANService service = new MANService();

	public static MANService getService() {
		return service;
	}
}
