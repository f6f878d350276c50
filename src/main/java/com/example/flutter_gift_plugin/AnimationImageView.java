/*
 * An ImageView subclass that adds no behaviour of its own; its three constructors forward directly
 * to the matching ImageView constructors, so it can be created from code or inflated with XML
 * attributes.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 帧动画（WebP序列）的ImageView，显示FrameDrawable；CustomAnimationImageView的基类
 */
public class AnimationImageView extends ImageView {
    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
