// 替身（stand-in）：VAP（com.tencent.qgame.animplayer）的 AnimView。不解 MP4，读一种文本格式的 .mp4
// （java.util.Properties 行）：fps=20（每秒帧数）、frames=10（帧数）。
// startPlay(File)：文件可读且两者为整数 → 在主线程 onVideoConfigReady（返回 false 则不播）、onVideoStart、逐帧 onVideoRender，
// 播一遍（setLoop 未调用，默认 1 遍）后 onVideoComplete；文件缺失或不可读 → onFailed(10007, "0x7 file can't read")。
// stopPlay() 停下，不回调。
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AnimView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAnimListener animListener;
    private ScaleType scaleType;

    public AnimView(Context context) {
        super(context);
    }

    /**
     * The scale type is stored but never read, so nothing is scaled, unlike VAP, which lays out
     * the video with it.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setAnimListener(IAnimListener animListener) {
        this.animListener = animListener;
    }

    public void startPlay(File file) {
        AnimConfig config = new AnimConfig();
        try (InputStream in = new FileInputStream(file)) {
            Properties video = new Properties();
            video.load(in);
            config.fps = Integer.parseInt(video.getProperty("fps"));
            config.totalFrames = Integer.parseInt(video.getProperty("frames"));
        } catch (IOException | RuntimeException e) {
            if (animListener != null) animListener.onFailed(10007, "0x7 file can't read");
            return;
        }
        handler.post(() -> {
            if (animListener == null || !animListener.onVideoConfigReady(config)) return;
            animListener.onVideoStart();
            render(config, 0);
        });
    }

    private void render(AnimConfig config, int frame) {
        if (animListener == null) return;
        if (frame == config.totalFrames) {
            animListener.onVideoComplete();
            return;
        }
        animListener.onVideoRender(frame, config);
        handler.postDelayed(() -> render(config, frame + 1), 1000 / config.fps);
    }

    public void stopPlay() {
        handler.removeCallbacksAndMessages(null);
    }
}
