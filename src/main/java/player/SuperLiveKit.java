/*
 * Flutter plugin that, on attach, records itself as the static instance, keeps the application
 * context and messenger, and registers a factory that builds a PlayerPlatformView for each view
 * Flutter creates. The factory stores the id of the view being created in channelSuffix, so
 * getChannelSuffix returns the most recent id rather than one per view. getInstance is null until
 * an engine attaches, and detaching clears nothing.
 */
package player;

import android.content.Context;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * 主播推流套件插件：保存应用上下文与 messenger，注册平台视图 super_live_kit（PlayerPlatformView）。
 * 视图的通道名是 "super_live_kit_" + 正在创建的视图 id（getChannelSuffix）。
 */
public class SuperLiveKit implements FlutterPlugin {
    private static SuperLiveKit instance;
    private Context context;
    private BinaryMessenger messenger;
    private int channelSuffix;

    public static SuperLiveKit getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public BinaryMessenger getMessenger() {
        return messenger;
    }

    public int getChannelSuffix() {
        return channelSuffix;
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        instance = this;
        context = binding.getApplicationContext();
        messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory("super_live_kit", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int id, Object args) {
                // This is written before the view is constructed, so code running inside that
                // construction already reads this id.
                channelSuffix = id;
                return new PlayerPlatformView(context, messenger, id, (Map<String, Object>) args);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
