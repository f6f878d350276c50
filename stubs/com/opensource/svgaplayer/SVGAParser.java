// 替身（stand-in）：SVGAPlayer-Android 的 SVGAParser。不解 protobuf/zip 的真 SVGA，读一种文本格式的 .svga
// （java.util.Properties 行）：fps=20（每秒帧数）、frames=10（帧数）、images=rose,logo（动画里各 sprite 的图片键）。
// 流可读且 fps、frames 为整数 → 在主线程回调 onComplete(SVGAVideoEntity)；否则在主线程回调 onError()。
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;

public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    public interface PlayCallback {
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {
    }

    /**
     * This stub reads the stream on the calling thread, whereas SVGAParser decodes on its own
     * thread pool; only the callbacks are posted to the main thread.
     */
    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback,
                                      boolean closeInputStream, PlayCallback playCallback, String alias) {
        try {
            Properties file = new Properties();
            file.load(inputStream);
            if (closeInputStream) inputStream.close();
            SVGAVideoEntity videoItem = new SVGAVideoEntity(Integer.parseInt(file.getProperty("fps")),
                    Integer.parseInt(file.getProperty("frames")), Arrays.asList(file.getProperty("images", "").split(",")));
            mainHandler.post(() -> callback.onComplete(videoItem));
        } catch (IOException | RuntimeException e) {
            mainHandler.post(callback::onError);
        }
    }

    public void decodeFromURL(URL url, ParseCompletion callback, PlayCallback playCallback) {
        try {
            decodeFromInputStream(url.openStream(), url.toString(), callback, true, playCallback, null);
        } catch (IOException e) {
            mainHandler.post(callback::onError);
        }
    }
}
