/*
 * Every logging call ends in print, which drops the message while the shared enabled flag is off
 * and otherwise writes it through android.util.Log, adding the stack trace when a throwable is
 * given. The many overloads are aliases that only choose a priority and either the fixed PKV2 tag
 * or the caller's tag. The flag starts true; configure and setEnabled change it, and init merely
 * logs its value.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * 统一日志工具：所有模块（播放器、私聊、特效、礼物、设备ID、崩溃处理）共用，输出到 android.util.Log。
 * configure/init/setEnabled 控制是否输出，由 Flutter 层通过 setLoggingEnabled 开关。
 */
public final class Logger {
    private static final String TAG = "PKV2";
    private static volatile boolean enabled = true;

    private Logger() {}

    public static void configure(Context context, boolean enable) {
        enabled = enable;
    }

    /** 在 configure() 之后调用 */
    public static void init() {
        info("Logger初始化完成, enabled=" + enabled);
    }

    public static void setEnabled(Boolean enable) {
        // A null Boolean counts as false, so logging is switched off rather than failing on
        // unboxing.
        enabled = Boolean.TRUE.equals(enable);
    }

    private static void print(int priority, String tag, String msg, Throwable t) {
        if (!enabled) return;
        // Log.getStackTraceString gives an empty string when the throwable or any of its causes is
        // an UnknownHostException, so such errors are logged with no trace.
        Log.println(priority, tag, t == null ? msg : msg + "\n" + Log.getStackTraceString(t));
    }

    public static void debug(String msg) { print(Log.DEBUG, TAG, msg, null); }
    public static void info(String msg) { print(Log.INFO, TAG, msg, null); }
    public static void warn(String msg) { print(Log.WARN, TAG, msg, null); }
    public static void error(String msg) { print(Log.ERROR, TAG, msg, null); }
    public static void error(String msg, Throwable t) { print(Log.ERROR, TAG, msg, t); }

    public static void debug(String tag, String msg) { print(Log.DEBUG, tag, msg, null); }
    public static void info(String tag, String msg) { print(Log.INFO, tag, msg, null); }
    public static void warn(String tag, String msg) { print(Log.WARN, tag, msg, null); }
    public static void error(String tag, String msg) { print(Log.ERROR, tag, msg, null); }

    public static void exception(String msg, Throwable t) { error(msg, t); }
    public static void exception(String tag, String msg, Throwable t) { print(Log.ERROR, tag, msg, t); }

    public static void i(String msg) { info(msg); }
    public static void w(String msg) { warn(msg); }
    public static void e(String msg) { error(msg); }
    public static void e(String msg, Throwable t) { error(msg, t); }
    public static void errorWithCause(String msg, Throwable t) { error(msg, t); }
    public static void errorWithThrowable(String msg, Throwable t) { error(msg, t); }

    public static void log(String msg) { info(msg); }
    public static void log(String tag, String msg) { info(tag, msg); }
    public static void tagged(String tag, String msg) { info(tag, msg); }
    public static void infoWithTag(String tag, String msg) { info(tag, msg); }
    public static void errorWithTag(String tag, String msg) { error(tag, msg); }

    /**
     * The label and the data's toString are joined at debug priority; logData("size", 3) prints
     * "size: 3", and logEvent formats a map the same way.
     */
    public static void logData(String label, Object data) { debug(label + ": " + data); }
    public static void logEvent(String label, Map<String, ?> data) { logData(label, data); }
}
