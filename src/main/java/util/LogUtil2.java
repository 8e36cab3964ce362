/*
 * Thin wrappers over android.util.Log that write only while the static enabled flag is true. The
 * flag starts false, so all logging is off until some code sets it. Empty or null messages are
 * logged as a fixed placeholder text.
 */
package util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtil2 {
    /**
     * This public, mutable flag is the single switch for every method here.
     */
    public static boolean enabled = false;

    public static void logDebug(String className, String msg) {
        if (enabled) {
            Log.d(className, TextUtils.isEmpty(msg) ? "msg is null" : msg);
        }
    }

    public static void logInfo(String className, String msg) {
        if (enabled) {
            Log.i(className, TextUtils.isEmpty(msg) ? "msg is null" : msg);
        }
    }

    public static void logWarn(String className, String msg) {
        if (enabled) {
            Log.w(className, TextUtils.isEmpty(msg) ? "msg is null" : msg);
        }
    }

    public static void logError(String className, String msg) {
        if (enabled) {
            Log.e(className, TextUtils.isEmpty(msg) ? "msg is null" : msg);
        }
    }

    /**
     * Behind the same flag, the throwable is passed to Log.e so its stack trace is logged with the
     * message.
     */
    public static void logException(String className, String msg, Throwable t) {
        if (enabled) {
            Log.e(className, TextUtils.isEmpty(msg) ? "msg is null" : msg, t);
        }
    }
}
