/*
 * Integer identifiers for the module's mipmap images, such as the flash-mode and camera-switch
 * icons. They are static fields of a class that cannot be instantiated.
 */
package com.custom.custom_camera;

public final class R$mipmap {
    private R$mipmap() {}

    public static int asset_picker_focus = 2131689472;
    public static int close = 2131689473;
    public static int exchange = 2131689474;
    public static int filter = 2131689475;
    public static int flash_auto = 2131689476;
    public static int flash_off = 2131689477;
    public static int flash_on = 2131689478;
    public static int no_recording = 2131689481;
    public static int play = 2131689482;
    public static int stop = 2131689483;
    public static int switch_camera = 2131689484;
}
