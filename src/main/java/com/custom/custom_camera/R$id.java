/*
 * Integer identifiers for the views declared in the module's layouts, one static field per view
 * name. The class is not instantiable.
 */
package com.custom.custom_camera;

public final class R$id {
    private R$id() {}

    public static int backdrop = 2131361887;
    public static int circleView = 2131361921;
    public static int cl_capture = 2131361923;
    public static int focus = 2131362052;
    public static int iv_back = 2131362088;
    public static int iv_flash = 2131362090;
    public static int iv_flash_auto = 2131362091;
    public static int iv_flash_off = 2131362092;
    public static int iv_flash_on = 2131362093;
    public static int iv_flash_switch = 2131362094;
    public static int iv_recording = 2131362096;
    public static int iv_screenshot = 2131362097;
    public static int iv_switch = 2131362098;
    public static int progress_circular = 2131362214;
    public static int rl_screenshot = 2131362230;
    public static int tv_time = 2131362367;
    public static int tv_tip = 2131362368;
    public static int v_capture = 2131362375;
    public static int view_finder = 2131362377;
    /**
     * This is a view id. The layout with the same name in R$layout holds a different value
     * (2131558563), so the two are not interchangeable.
     */
    public static int view_flash_modes = 2131362378;
}
