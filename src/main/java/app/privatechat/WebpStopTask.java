/*
 * This Runnable completes an effect, reading the manager and config from its listener when it
 * runs.
 */
package app.privatechat;

/**
 * WEBP动画完成任务
 *
 * <p>在主线程延迟执行完成效果</p>
 */
public class WebpStopTask implements Runnable {
    public final WebpPlayListener playListener;

    public WebpStopTask(WebpPlayListener playListener) {
        this.playListener = playListener;
    }

    @Override
    public void run() {
        EffectManager.completeEffect(playListener.effectManager, playListener.config);
    }
}
