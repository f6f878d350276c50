// 替身（stand-in）：Fresco 的入口 com.facebook.drawee.backends.pipeline.Fresco：只记下是否已初始化。
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    private static boolean initialized;

    public static void initialize(Context context) {
        // This only sets the flag; Fresco itself also builds its image pipeline here.
        initialized = true;
    }

    public static boolean hasBeenInitialized() {
        return initialized;
    }
}
