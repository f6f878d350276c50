/*
 * Attribute id arrays for styled views, plus index constants into them. For example,
 * AnimationImageView_loopCount is 1, which selects 2130969205, the loopCount id from R$attr.
 */
package com.example.flutter_gift_plugin;

public final class R$styleable {
    private R$styleable() {}

    public static int[] AnimationImageView = new int[]{2130969204, 2130969205, 2130969459};
    /**
     * Unassigned, so it is 0, the position of loopBehavior's id in the array.
     */
    public static int AnimationImageView_loopBehavior;
    public static int AnimationImageView_loopCount = 1;
    public static int AnimationImageView_srcType = 2;
    public static int[] Theme = new int[]{2130968892};
    public static int Theme_discreteSeekBarStyle;
}
