/*
 * Maps the module's drawable resource names to integer identifiers held in static fields. The
 * class cannot be instantiated because its constructor is private.
 */
package com.custom.custom_camera;

public final class R$drawable {
    private R$drawable() {}

    public static int circle_background = 2131230815;
    public static int ic_launcher_background = 2131230934;
    public static int shape_27_corner_bg_red = 2131230986;
    public static int shape_27_corner_bg_white = 2131230987;
    public static int shape_40_corner_bg_white = 2131230988;
    public static int shape_4_corner_bg_red = 2131230989;
    public static int shape_flash_modes_bg = 2131230990;
}
