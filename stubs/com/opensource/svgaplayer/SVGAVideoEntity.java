// 替身（stand-in）：SVGAPlayer-Android 的 SVGAVideoEntity：SVGAParser 解析出的动画（帧率、帧数、图片键）。
package com.opensource.svgaplayer;

import java.util.List;

public class SVGAVideoEntity {
    public final int FPS;
    public final int frames;
    public final List<String> imageKeys;

    SVGAVideoEntity(int fps, int frames, List<String> imageKeys) {
        this.FPS = fps;
        this.frames = frames;
        this.imageKeys = imageKeys;
    }
}
