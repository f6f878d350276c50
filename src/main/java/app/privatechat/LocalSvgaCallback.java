/*
 * Receives SVGA player events for one effect. When playback finishes it logs the config's task id
 * and passes the decoder's effect manager and this config to EffectManager.completeEffect. A
 * repeat is only logged, and frame steps are ignored.
 */
package app.privatechat;

import com.opensource.svgaplayer.SVGACallback;

import logging.Logger;

import model.EffectConfig;

/**
 * 本地SVGA播放回调器
 *
 * <p>监听本地SVGA动画播放事件 (播放完成、重复、帧进度)</p>
 */
public class LocalSvgaCallback implements SVGACallback {
    public final LocalSvgaDecoder decoder;
    public final EffectConfig config;

    public LocalSvgaCallback(LocalSvgaDecoder decoder, EffectConfig config) {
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
        EffectManager.completeEffect(decoder.effectManager, config);
    }

    @Override
    public void onRepeat() {
        // A repeat does not end the effect; only onFinished reports completion.
        Logger.info("PKV2-D: [EffectManager] SVGA播放重复: " + config.getTaskId());
    }
}
