// Stand-in for the Alibaba MAN mobile analytics SDK (not served by any registry): page hits are not recorded.
package com.alibaba.sdk.android.man;

import android.app.Activity;

public class MANPageHitHelper {
	public void pageAppear(Activity activity) {
	}

	public void pageDisAppear(Activity activity) {
	}
}
