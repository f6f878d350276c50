/*
 * When called from the main thread, the action finishes before runOnUiThread returns. From any
 * other thread, it runs only later, once the main looper reaches the posted message.
 */
package ioi.agora.rtcwithfu.activities;

import android.os.Handler;
import android.os.Looper;

/**
 * RTC 回调类的基类：Utils 不是 Activity，只用到 runOnUiThread（在主线程直接执行，否则投递到主线程 Looper）
 */
public class RtcBasedActivity {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public final void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            uiHandler.post(action);
        }
    }
}
