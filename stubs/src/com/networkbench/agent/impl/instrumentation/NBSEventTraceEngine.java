// Stand-in for the networkbench APM SDK (not served by any registry): no monitoring; it hands the work on.
package com.networkbench.agent.impl.instrumentation;

import android.view.View;

public class NBSEventTraceEngine {
	public static void onClickEventEnter(View view, Object target) {
	}

	public static void onClickEventExit() {
	}

	public static void onItemClickEnter(View view, int position, Object target) {
	}

	public static void onItemClickExit() {
	}

	public static void onPageSelectedEnter(int position, Object target) {
	}

	public static void onPageSelectedExit() {
	}
}
