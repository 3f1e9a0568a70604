package com.torberex.gma.core.android;

/**
 * Log writes the app's messages through android.util.Log.
 *
 * Each call joins its parts into one message; a Throwable given as the last part is logged with its stack trace.
 * LOG_LEVEL tells how much is written: 4 verbose, 3 debug, 2 info, 1 warnings, 0 errors only.
 */
public final class Log {

    public static final String TAG = "GMA";

    public static volatile int LOG_LEVEL = 3;

    private Log() {
    }

    public static void v(Object... parts) {
        if (LOG_LEVEL >= 4) write(android.util.Log.VERBOSE, parts);
    }

    public static void d(Object... parts) {
        if (LOG_LEVEL >= 3) write(android.util.Log.DEBUG, parts);
    }

    public static void i(Object... parts) {
        if (LOG_LEVEL >= 2) write(android.util.Log.INFO, parts);
    }

    public static void w(Object... parts) {
        if (LOG_LEVEL >= 1) write(android.util.Log.WARN, parts);
    }

    public static void e(Object... parts) {
        write(android.util.Log.ERROR, parts);
    }

    private static void write(int priority, Object[] parts) {
        Throwable throwable = null;
        int count = parts.length;
        if (count > 0 && parts[count - 1] instanceof Throwable) {
            throwable = (Throwable) parts[--count];
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < count; i++) {
            message.append(parts[i]);
        }
        if (throwable != null) {
            if (message.length() > 0) message.append('\n');
            message.append(android.util.Log.getStackTraceString(throwable));
        }
        android.util.Log.println(priority, TAG, message.toString());
    }
}
