// 替身（stand-in）：Flutter 的 PlatformView。
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
