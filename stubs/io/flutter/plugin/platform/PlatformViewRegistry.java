// 替身（stand-in）：Flutter 的 PlatformViewRegistry。
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
