/*
 * Two static pass-throughs to Fresco: one asks whether it has been initialized, and the other
 * initializes it with the given context.
 */
package fresco;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Fresco初始化（WebP解码用）
 */
public class FrescoHelper {
    public static boolean isInitialized() {
        return Fresco.hasBeenInitialized();
    }

    public static void initialize(Context context) {
        Fresco.initialize(context);
    }
}
