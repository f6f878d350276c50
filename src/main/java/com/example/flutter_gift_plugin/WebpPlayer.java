/*
 * Decodes a WebP file into a FrameDrawable and shows it full-size in the container through a
 * CustomAnimationImageView. When the drawable reports that it has finished, the view is removed
 * and the optional callback fires. release stops the current drawable and detaches its view early.
 * Read and decode failures are only logged, so no completion is reported for them.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

import webp.WebpDecoder;
import webp.WebpImage;

/**
 * WebP播放器：解码WebP帧序列，在容器中播放loops遍，播放完成回调onComplete
 */
public class WebpPlayer {
    public interface WebpCallback {
        void onComplete();
    }

    public int playerId;
    public final Context context;
    public final FrameLayout container;
    public CustomAnimationImageView imageView;
    public WebpCallback callback;

    public WebpPlayer(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public void setCallback(WebpCallback callback) {
        this.callback = callback;
    }

    public void play(String file, int loops, boolean fullScreen) {
        // try-with-resources closes the stream on every path, including the early return after a
        // failed decode.
        try (FileInputStream in = new FileInputStream(file)) {
            WebpImage image = WebpDecoder.forMode(1).decode(in);
            // A null image means nothing is added to the container and the callback is never
            // invoked.
            if (image == null) {
                Log.e(SuperLiveGiftView.TAG, "WebP解码失败: " + file);
                return;
            }
            FrameDrawable drawable = new FrameDrawable(image);
            // loops is passed unchanged to the drawable's loop count.
            drawable.setLoopCount(loops);
            drawable.setLoopBehavior(1);
            // The listener reads the imageView field when it fires; playback only starts at the
            // end of this block, after the field has been assigned.
            drawable.setOnFinishedListener(d -> {
                container.removeView(imageView);
                if (callback != null) callback.onComplete();
            });
            imageView = new CustomAnimationImageView(context);
            // Full-screen playback crops to fill the container; otherwise the whole frame is
            // fitted inside it.
            imageView.setScaleType(fullScreen ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(drawable);
            container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            drawable.start();
        } catch (IOException e) {
            Log.e(SuperLiveGiftView.TAG, "WebP文件读取失败: " + file, e);
        }
    }

    public void release() {
        if (imageView != null) {
            imageView.frameDrawable.stop();
            container.removeView(imageView);
        }
    }
}
