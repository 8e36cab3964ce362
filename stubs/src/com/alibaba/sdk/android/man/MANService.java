// Stand-in for the Alibaba MAN mobile analytics SDK (not served by any registry): no analytics are sent.
package com.alibaba.sdk.android.man;

public class MANService {
	private final MANPageHitHelper pageHitHelper = new MANPageHitHelper();
	private final MANAnalytics analytics = new MANAnalytics();

	public MANPageHitHelper getMANPageHitHelper() {
		return pageHitHelper;
	}

	public MANAnalytics getMANAnalytics() {
		return analytics;
	}
}
