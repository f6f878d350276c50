// 替身（stand-in）：腾讯 LiteAV 的 TXLiveBase。Licence 校验照常生效：替身的 Licence 永远校验不通过，
// 加载结果（失败）像 SDK 一样异步交给当时设置的监听器（经主线程 Looper 投递）。
package com.tencent.rtmp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TXLiveBase {
    private static final TXLiveBase INSTANCE = new TXLiveBase();
    private static TXLiveBaseListener listener;
    private static int logLevel;

    public static TXLiveBase getInstance() {
        return INSTANCE;
    }

    public static void setLogLevel(int level) {
        // The level is only stored here and changes no logging, unlike the SDK, where it sets the
        // SDK's own log output level.
        logLevel = level;
    }

    public static void setListener(TXLiveBaseListener l) {
        listener = l;
    }

    public void setLicence(Context context, String url, String key) {
        boolean empty = url == null || url.isEmpty() || key == null || key.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onLicenceLoaded(empty ? -1 : -3, empty ? "licence url or key is empty" : "licence verify failed");
            }
        });
    }
}
