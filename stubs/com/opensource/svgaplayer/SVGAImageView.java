// 替身（stand-in）：SVGAPlayer-Android 的 SVGAImageView。startAnimation() 按所设 SVGADrawable 的帧数和 FPS 在主线程逐帧推进：
// 每帧 onStep，每遍结束 onRepeat，播完 loops 遍（loops<=0 无限循环）后 onFinished；stopAnimation() 停下，不回调。
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SVGACallback callback;
    private boolean animating;
    private int loops;
    private int loopsPlayed;
    private int frame;

    public SVGAImageView(Context context) {
        super(context);
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        stopAnimation();
        if (!(getDrawable() instanceof SVGADrawable)) return;
        animating = true;
        loopsPlayed = 0;
        frame = 0;
        handler.post(this::step);
    }

    private void step() {
        SVGAVideoEntity videoItem = ((SVGADrawable) getDrawable()).getVideoItem();
        if (frame == videoItem.frames) {
            frame = 0;
            if (loops > 0 && ++loopsPlayed == loops) {
                animating = false;
                if (callback != null) callback.onFinished();
                return;
            }
            if (callback != null) callback.onRepeat();
        }
        invalidate();
        if (callback != null) callback.onStep(frame, (frame + 1) / (double) videoItem.frames);
        frame++;
        handler.postDelayed(this::step, 1000 / videoItem.FPS);
    }

    public void stopAnimation() {
        animating = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void clear() {
        setImageDrawable(null);
    }
}
