/*
 * Integer identifiers for the module's two layouts; not instantiable.
 */
package com.custom.custom_camera;

public final class R$layout {
    private R$layout() {}

    public static int activity_camera = 2131558429;
    public static int view_flash_modes = 2131558563;
}
