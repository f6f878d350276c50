// 替身（stand-in）：腾讯 LiteAV 的 TXCloudVideoView，播放器的渲染视图（FrameLayout）。
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
