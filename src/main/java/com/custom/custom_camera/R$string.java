/*
 * Integer identifiers for the module's string resources, as static fields of a class that cannot
 * be instantiated.
 */
package com.custom.custom_camera;

public final class R$string {
    private R$string() {}

    public static int app_name = 2131820578;
    public static int beauty = 2131820585;
    public static int cancel = 2131820641;
    /**
     * This shares its name with R$mipmap.flash_auto but holds a different value, so the text id
     * and the icon id must not be swapped.
     */
    public static int flash_auto = 2131820735;
    public static int flash_off = 2131820736;
    public static int flash_on = 2131820737;
    public static int picture = 2131820829;
    public static int remake = 2131820832;
    public static int translate = 2131820846;
    public static int use_photo = 2131820847;
    public static int use_video = 2131820848;
    public static int video = 2131820851;
}
