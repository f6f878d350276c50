/*
 * Listens for the end of one effect's WEBP animation. About 100 ms later, on the main looper, it
 * runs a WebpStopTask that completes the effect using this listener's manager and config.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import webp.WebpAnimation;

import model.EffectConfig;

/**
 * WEBP动画播放监听器
 *
 * <p>监听动画完成事件并处理效果结束</p>
 */
public class WebpPlayListener implements WebpAnimation.WebpAnimationListener {
    public final EffectManager effectManager;
    public final EffectConfig config;

    public WebpPlayListener(EffectManager effectManager, EffectConfig config) {
        this.effectManager = effectManager;
        this.config = config;
    }

    /**
     * 当WEBP动画播放完成时调用
     *
     * @param drawable 动画Drawable
     */
    @Override
    public void onAnimationEnd(WebpAnimation drawable) {
        // A new main-looper Handler makes completion run on the UI thread, whatever thread reports
        // the end.
        Logger.info("PKV2-I: [EffectManager] WEBP播放完成: " + config.getTaskId());

        // 延迟后在主线程中完成效果
        new Handler(Looper.getMainLooper())
                .postDelayed(new WebpStopTask(this), 100); // 100毫秒延迟
    }
}
