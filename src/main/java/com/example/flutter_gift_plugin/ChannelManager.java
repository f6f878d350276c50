/*
 * Plays an SVGA animation file inside a caller-supplied FrameLayout. play opens the file and hands
 * the stream to SVGAParser. On a successful parse, show builds a fresh SVGAImageView, hides the
 * named layers, adds the view full-size to the container and starts it. When playback finishes the
 * view removes itself and the optional callback fires; release stops and detaches the current view
 * early. A missing file or a failed parse is only logged, so the callback never fires in those
 * cases.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGACallback;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * SVGA播放器：解析SVGA文件，隐藏水印元素后在容器中播放，播放完成回调onComplete
 */
public class ChannelManager {
    public interface SvgaCallback {
        void onComplete();
    }

    public int playerId;
    public final Context context;
    public final FrameLayout container;
    /**
     * Holds only the view created by the latest show call; each successful parse replaces it.
     */
    public SVGAImageView svgaImageView;
    public SvgaCallback callback;

    public ChannelManager(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public void setCallback(SvgaCallback callback) {
        this.callback = callback;
    }

    public void play(String file, String waterMaskName, int loops, boolean fullScreen) {
        try {
            // The file path doubles as the parser's cache key, and the stream is passed with the
            // flag that lets the parser close it.
            new SVGAParser(context).decodeFromInputStream(new FileInputStream(file), file, new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(SVGAVideoEntity videoItem) {
                    show(videoItem, waterMaskName, loops, fullScreen);
                }

                @Override
                public void onError() {
                    Log.e(SuperLiveGiftView.TAG, "SVGA解析失败: " + file);
                }
            }, true, null, null);
        } catch (FileNotFoundException e) {
            // Only opening the file is synchronous; when it fails nothing is added to the
            // container and no completion is reported.
            Log.e(SuperLiveGiftView.TAG, "SVGA文件不存在: " + file);
        }
    }

    private void show(SVGAVideoEntity videoItem, String waterMaskName, int loops, boolean fullScreen) {
        // 水印处理 - 隐藏水印元素
        SVGADynamicEntity dynamicEntity = new SVGADynamicEntity();
        if (waterMaskName != null) {
            // Names are comma-separated and trimmed; for "logo, ,name " the layers "logo" and
            // "name" are hidden and the blank entry is skipped.
            for (String key : waterMaskName.split(",")) {
                if (!key.trim().isEmpty()) dynamicEntity.setHidden(true, key.trim());
            }
        }
        svgaImageView = new SVGAImageView(context);
        svgaImageView.setScaleType(fullScreen ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        svgaImageView.setLoops(loops);
        svgaImageView.setImageDrawable(new SVGADrawable(videoItem, dynamicEntity));
        svgaImageView.setCallback(new SVGACallback() {
            @Override
            public void onFinished() {
                // The view is removed before the callback runs, so the container is already empty
                // when the caller reacts to completion.
                container.removeView(svgaImageView);
                if (callback != null) callback.onComplete();
            }

            @Override
            public void onRepeat() {
            }

            @Override
            public void onStep(int frame, double percentage) {
            }
        });
        container.addView(svgaImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        svgaImageView.startAnimation();
    }

    public void release() {
        if (svgaImageView != null) {
            // The callback is detached first so that stopping here is not reported to the caller
            // as a finished playback.
            svgaImageView.setCallback(null);
            svgaImageView.stopAnimation();
            svgaImageView.clear();
            container.removeView(svgaImageView);
        }
    }
}
