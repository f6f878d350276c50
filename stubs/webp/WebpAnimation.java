// 替身（stand-in）：WebP 帧序列库的 AnimationSequenceDrawable。start() 在主线程按帧时长逐帧推进；
// 循环方式 1（LOOP_FINITE）播完 loopCount 遍后回调 onAnimationEnd（loopCount<=0 不结束），其他方式无限循环；
// stop() 停下，不回调。不绘制像素。
package webp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class WebpAnimation extends Drawable {
    public interface WebpAnimationListener {
        void onAnimationEnd(WebpAnimation drawable);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebpImage image;
    private WebpAnimationListener listener;
    private int loopBehavior;
    private int loopCount = 1;
    private int loopsPlayed;
    private int frame;

    public WebpAnimation(WebpImage image) {
        this.image = image;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setLoopBehavior(int loopBehavior) {
        this.loopBehavior = loopBehavior;
    }

    public void setOnFinishedListener(WebpAnimationListener listener) {
        this.listener = listener;
    }

    public void start() {
        stop();
        loopsPlayed = 0;
        frame = 0;
        handler.post(this::nextFrame);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private void nextFrame() {
        if (frame == image.frameCount) {
            frame = 0;
            if (loopBehavior == 1 && ++loopsPlayed == loopCount) {
                if (listener != null) listener.onAnimationEnd(this);
                return;
            }
        }
        frame++;
        invalidateSelf();
        handler.postDelayed(this::nextFrame, image.frameDurationMs);
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
