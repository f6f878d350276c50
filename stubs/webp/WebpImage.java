// 替身（stand-in）：WebP 帧序列库的 BaseAnimationSequence：解码出的帧序列（帧数、每帧时长）。
package webp;

public class WebpImage {
    public final int frameCount;
    public final int frameDurationMs;

    WebpImage(int frameCount, int frameDurationMs) {
        this.frameCount = frameCount;
        this.frameDurationMs = frameDurationMs;
    }
}
