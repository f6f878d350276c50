// 替身（stand-in）：SVGAPlayer-Android 的 SVGADynamicEntity：播放时按图片键隐藏的元素（如水印）。
package com.opensource.svgaplayer;

import java.util.HashMap;
import java.util.Map;

public class SVGADynamicEntity {
    public final Map<String, Boolean> dynamicHidden = new HashMap<>();

    public void setHidden(boolean value, String forKey) {
        dynamicHidden.put(forKey, value);
    }
}
