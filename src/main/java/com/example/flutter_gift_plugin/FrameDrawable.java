/*
 * A thin WebpAnimation subclass whose constructor only forwards the decoded WebpImage to its
 * superclass.
 */
package com.example.flutter_gift_plugin;

import webp.WebpAnimation;
import webp.WebpImage;

/**
 * WebP帧序列Drawable，由AnimationImageView显示
 */
public class FrameDrawable extends WebpAnimation {
    public FrameDrawable(WebpImage image) {
        super(image);
    }
}
