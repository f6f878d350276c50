/*
 * Handles SVGA player events for one effect in the same way as the local callback, but reads its
 * effect manager from a NetSvgaDecoder. Finishing completes the effect through
 * EffectManager.completeEffect, a repeat is only logged, and frame steps are ignored.
 */
package app.privatechat;

import com.opensource.svgaplayer.SVGACallback;

import logging.Logger;

import model.EffectConfig;

/**
 * 网络SVGA播放回调器
 *
 * <p>监听网络SVGA动画播放事件 (播放完成、重复、帧进度)</p>
 */
public class NetSvgaCallback implements SVGACallback {
    public final NetSvgaDecoder decoder;
    public final EffectConfig config;

    public NetSvgaCallback(NetSvgaDecoder decoder, EffectConfig config) {
        this.decoder = decoder;
        this.config = config;
    }

    @Override
    public void onStep(int frame, double percentage) {
        // 无需处理帧进度
    }

    @Override
    public void onFinished() {
        Logger.info("PKV2-I: [EffectManager] SVGA播放完成: " + config.getTaskId());
        // NetSvgaDecoder.renderSvga installs this callback, so completion reports the same config
        // that was rendered.
        EffectManager.completeEffect(decoder.effectManager, config);
    }

    @Override
    public void onRepeat() {
        Logger.info("PKV2-D: [EffectManager] SVGA播放重复: " + config.getTaskId());
    }
}
