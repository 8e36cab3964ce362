// Stand-in for the networkbench APM SDK (not served by any registry): no monitoring; it hands the work on.
package com.networkbench.agent.impl.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NBSInstrumented {
}
