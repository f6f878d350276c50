/*
 * Takes the result of parsing an SVGA file for one effect and turns it into playback in the effect
 * manager's container. A successful parse is posted to the main looper, where renderSvga attaches
 * the view, sets loops, hides watermark layers, starts the animation and installs a
 * NetSvgaCallback that later completes the effect. A parse error, or any exception while
 * rendering, reports failure through EffectManager.failEffect instead.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGADynamicEntity;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import logging.Logger;

import com.opensource.svgaplayer.SVGAImageView;

import model.EffectConfig;

/**
 * 网络SVGA文件解码器
 *
 * <p>处理网络SVGA文件解析并设置播放</p>
 */
public class NetSvgaDecoder implements SVGAParser.ParseCompletion {
    /**
     * This manager's container hosts the view, and NetSvgaCallback reads the manager from this
     * field.
     */
    public final EffectManager effectManager;
    public final SVGAImageView view;
    public final EffectConfig config;

    public NetSvgaDecoder(EffectManager effectManager, SVGAImageView view, EffectConfig config) {
        this.effectManager = effectManager;
        this.view = view;
        this.config = config;
    }

    @Override
    public void onComplete(SVGAVideoEntity videoItem) {
        // 在主线程中设置SVGA
        new Handler(Looper.getMainLooper()).post(() -> {
            renderSvga(view, config, videoItem);
        });
    }

    @Override
    public void onError() {
        Logger.error("PKV2-E: [EffectManager] SVGA解析失败: " + config.getUrl());
        // On this path no view is attached, and the effect ends as failed.
        EffectManager.failEffect(effectManager, config, "SVGA decode failed");
    }

    /**
     * 渲染SVGA效果到视图 (网络版本)
     *
     * @param view SVGA视图
     * @param config 效果配置
     * @param videoItem SVGA视频实体
     */
    private void renderSvga(SVGAImageView view, EffectConfig config, SVGAVideoEntity videoItem) {
        try {
            // 设置SVGA视图布局参数
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(layoutParams);

            // 添加到效果容器
            effectManager.reconnectVideoView();
            // Clearing the container first leaves this view as its only child. If the view was
            // already in the container, this also detaches it, so addView does not reject it for
            // already having a parent.
            EffectManager.getEffectContainer(effectManager).removeAllViews();
            EffectManager.getEffectContainer(effectManager).addView(view);
            Logger.info("PKV2-I: [EffectManager] SVGA视图已添加到效果容器（网络）");

            // 设置循环次数
            view.setLoops(config.getLoops());
            Logger.info("PKV2-I: [EffectManager] 设置SVGA循环次数（网络）: " + config.getLoops());

            // 水印处理 - 使用隐藏方式而不是修改图片
            SVGADynamicEntity dynamicEntity = new SVGADynamicEntity();
            String watermark = config.getWatermark();
            // The watermark is a comma-separated list of layer keys. For example, " logo, ,tag"
            // splits into three entries and hides "logo" and "tag"; the blank middle entry is
            // skipped after trim.
            if (watermark != null && !watermark.trim().isEmpty()) {
                String[] keywords = watermark.split(",");
                for (int i = 0; i < keywords.length; i++) {
                    String keyword = keywords[i].trim();
                    if (!keyword.isEmpty()) {
                        dynamicEntity.setHidden(true, keyword);
                        Logger.info("PKV2-I: [EffectManager] 🚫 隐藏水印元素（网络）: " + keyword);
                    }
                }
                Logger.info("PKV2-I: [EffectManager] ✅ 水印处理完成（网络），已隐藏 " + keywords.length + " 个元素");
            }
            // The drawable pairs the parsed entity with the hidden-layer settings. When there is
            // no watermark, an empty dynamic entity is passed.
            view.setImageDrawable(new SVGADrawable(videoItem, dynamicEntity));

            // 开始播放
            view.startAnimation();
            Logger.info("PKV2-I: [EffectManager] SVGA播放开始（网络）: " + config.getTaskId());

            // 设置回调以处理播放完成
            view.setCallback(new NetSvgaCallback(this, config));

        } catch (Exception e) {
            Logger.error("PKV2-E: [EffectManager] SVGA播放设置失败", e);
            // An exception in any step above ends the effect as failed, with the exception message
            // appended to the reason. By then the view may already be in the container.
            EffectManager.failEffect(effectManager, config, "SVGA play setup failed: " + e.getMessage());
        }
    }
}
