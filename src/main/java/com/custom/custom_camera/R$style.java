/*
 * Holds the integer identifier of the module's single theme style.
 */
package com.custom.custom_camera;

public final class R$style {
    private R$style() {}

    public static int customTheme = 2131886875;
}
