// Stand-in for the networkbench APM SDK (not served by any registry): no monitoring; it hands the work on.
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {
	public static URLConnection openConnection(URLConnection connection) {
		return connection;
	}
}
