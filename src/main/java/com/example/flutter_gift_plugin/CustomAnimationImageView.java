/*
 * An image view built on AnimationImageView that keeps the latest FrameDrawable set on it. It
 * forwards only the first aggregated visibility change to the parent class, and its constructors
 * just delegate.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class CustomAnimationImageView extends AnimationImageView {
    public FrameDrawable frameDrawable;
    /**
     * Set once the first visibility change has been forwarded; nothing in this class clears it
     * again.
     */
    public boolean visibilityAggregated;

    public CustomAnimationImageView(Context context) {
        super(context);
    }

    public CustomAnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Only the first visibility change is forwarded to the superclass.
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        if (!this.visibilityAggregated) {
            super.onVisibilityAggregated(isVisible);
            this.visibilityAggregated = true;
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // A null or non-FrameDrawable argument leaves the earlier FrameDrawable reference in
        // place.
        if (drawable instanceof FrameDrawable) {
            this.frameDrawable = (FrameDrawable) drawable;
        }
    }
}
