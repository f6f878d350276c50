/*
 * Integer identifiers for custom attributes; the same values fill the arrays in R$styleable.
 */
package com.example.flutter_gift_plugin;

public final class R$attr {
    private R$attr() {}

    public static int discreteSeekBarStyle = 2130968892;
    public static int loopBehavior = 2130969204;
    public static int loopCount = 2130969205;
    public static int srcType = 2130969459;
}
