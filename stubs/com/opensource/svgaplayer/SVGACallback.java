// 替身（stand-in）：SVGAPlayer-Android 的 SVGACallback（SVGAImageView 播放的回调；onPause 无人调用，未列出）。
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();

    void onRepeat();

    void onStep(int frame, double percentage);
}
