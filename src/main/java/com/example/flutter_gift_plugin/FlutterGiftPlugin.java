/*
 * Registers a platform view factory under the id "super_live_gift_kit" when the plugin attaches to
 * an engine. Each Dart-side view creation produces a SuperLiveGiftView, built from the context,
 * the engine's messenger, the view id and the creation arguments decoded with
 * StandardMessageCodec. Detaching does nothing.
 */
package com.example.flutter_gift_plugin;

import android.content.Context;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * 礼物插件：注册礼物动画平台视图 super_live_gift_kit（SuperLiveGiftView）
 */
public class FlutterGiftPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        BinaryMessenger messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory("super_live_gift_kit", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int id, Object args) {
                // The creation arguments must decode to a map; any other non-null value fails this
                // cast with a ClassCastException, while null passes through as null.
                return new SuperLiveGiftView(context, messenger, id, (Map<String, Object>) args);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
