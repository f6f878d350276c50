/*
 * Plain mutable statics with no synchronization, so the last assignment wins for every reader.
 */
package common;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * 礼物插件的全局配置：当前平台视图的 Context、viewId 和 BinaryMessenger（SuperLiveGiftView 构造时写入）
 */
public class GiftConfig {
    public static Context context;
    public static int viewId;
    public static BinaryMessenger messenger;
}
