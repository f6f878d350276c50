// 替身（stand-in）：WebP 帧序列库（AnimationSequenceDrawable 系，基于 Fresco animated-webp）的解码器 FrescoSequence。
// 不解 WebP，读一种文本格式的 .webp（java.util.Properties 行）：fps=10（每秒帧数）、frames=5（帧数）。
// 流可读且两者为整数 → WebpImage；否则 null。
package webp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class WebpDecoder {
    public static WebpDecoder forMode(int mode) {
        return new WebpDecoder();
    }

    public WebpImage decode(InputStream in) {
        try {
            Properties file = new Properties();
            file.load(in);
            return new WebpImage(Integer.parseInt(file.getProperty("frames")), 1000 / Integer.parseInt(file.getProperty("fps")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
