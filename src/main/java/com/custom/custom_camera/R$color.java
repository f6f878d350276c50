/*
 * Integer resource identifiers for the module's named colors, one public static field per color.
 * The private constructor stops instances, so callers read the fields through the class.
 */
package com.custom.custom_camera;

public final class R$color {
    private R$color() {}

    public static int bg = 2131099682;
    public static int black = 2131099684;
    public static int purple_200 = 2131099911;
    public static int purple_500 = 2131099912;
    public static int purple_700 = 2131099913;
    public static int red = 2131099915;
    public static int teal_200 = 2131099928;
    public static int teal_700 = 2131099929;
    public static int transparent = 2131099934;
    public static int white = 2131099937;
    public static int yellow = 2131099938;
}
