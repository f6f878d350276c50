/*
 * Connects a Flutter method channel named "flutter_player_kit_v2" to native singletons that drive
 * RTC and RTMP playback, PK layouts, effects, local preview and private chat. onMethodCall maps
 * each method name to a handler. Most handlers first require a successful "initialize", then read
 * typed arguments, call PlayerManager, ChannelManager, PrivateChatController or the effect
 * manager, and reply with an integer code or a map. Engine attach sets up the shared context, the
 * channel, the event manager and the platform view factory. Engine detach and "dispose" stop the
 * keep-alive service, release the managers and clear the initialized flag. A static volatile
 * background flag is shared through static accessors, and activity attach and detach hand the
 * Activity to the effect manager and register lifecycle callbacks. After a layout update succeeds,
 * a main-thread check reconciles the play mode with the requested layout and sends a view-binding
 * event.
 */
package app.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import fresco.FrescoHelper;
import platformview.PlayerViewFactory;
import app.privatechat.ChannelManager;
import app.privatechat.EventManager;
import app.privatechat.FirstFrameManager;
import app.privatechat.LayoutInterceptor;
import app.privatechat.PlayerManager;
import app.privatechat.PrivateChatController;
import app.privatechat.StreamMode;

import model.PlayerState;

/**
 * Flutter播放器插件
 */
public class FlutterPlayerPlugin implements
        FlutterPlugin,
        MethodCallHandler,
        ActivityAware {

    /**
     * Application context published in onAttachedToEngine for code that has no plugin instance; it
     * stays null until then and is not cleared on engine detach.
     */
    public static Context sAppContext;

    /**
     * 获取共享的应用程序上下文
     */
    public static Context getSharedContext() {
        // Returns null if called before any engine attachment has happened.
        return sAppContext;
    }

    /**
     * 报告频道状态（供外部调用）
     */
    public static void reportChannelState(boolean mainChannelJoined, boolean secondaryChannelJoined) {
        // Static so native code can report channel state without a plugin instance; nothing is
        // sent while EventManager.getInstance() returns null.
        if (EventManager.getInstance() != null) {
            java.util.Map<String, Object> eventData = new java.util.HashMap<>();
            eventData.put("mainChannelJoined", mainChannelJoined);
            eventData.put("secondaryChannelJoined", secondaryChannelJoined);
            // The payload carries both join flags plus this type tag and is dispatched under the
            // event name "onChannelStateChanged".
            eventData.put("type", "channelStateChanged");

            // 通过EventManager发送事件
            EventManager.getInstance().dispatchEvent("onChannelStateChanged", eventData);
            Logger.info("Reported channel state - main: " + mainChannelJoined + ", secondary: " + secondaryChannelJoined);
        }
    }

    /**
     * Created in onAttachedToEngine and set to null in onDetachedFromEngine; sendPlayerStateEvent
     * invokes Dart methods through it.
     */
    public MethodChannel channel;
    /**
     * Application context from the engine binding; handleResolveLicence and the keep-alive service
     * handlers check it for null before use.
     */
    public Context appContext;
    /**
     * Set on activity attach and reattach, cleared on detach; registerLifecycleCallbacks and
     * unregisterLifecycleCallbacks both need it to reach the Application.
     */
    public Activity activity;
    /**
     * Singleton fetched on engine attach; every gated handler goes through it, and it is released
     * on dispose and on engine detach.
     */
    public PlayerManager playerManager;
    public EventManager eventManager;
    /**
     * Becomes true only when PlayerManager.initialize returns 0; dispose and engine detach reset
     * it, and checkInitialized rejects gated calls while it is false.
     */
    public boolean initialized = false;
    /**
     * Non-null means callbacks are registered; registerLifecycleCallbacks skips when it is set,
     * and a successful unregister clears it.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    // 🔥 Native后台状态标记
    public static volatile boolean inBackground = false;

    /**
     * The flag is volatile, so a read on any thread sees the latest value written by setBackground
     * or forceForeground.
     */
    public static boolean isInBackground() {
        return inBackground;
    }

    /**
     * 强制设置为前台状态（用户主动操作）
     */
    public static void forceForeground() {
        // Writes only when the flag is set, so repeated calls in the foreground neither log nor
        // write; it assigns the field directly instead of going through setBackground.
        if (inBackground) {
            Logger.info("PKV2-I: [Android-Plugin] 🔄 强制设置为前台状态（用户主动操作）");
            inBackground = false;
        }
    }

    /**
     * Static alias that routes to setBackground, so the change is logged like every other
     * background update.
     */
    public static void setBackgroundFlag(boolean val) {
        setBackground(val);
    }

    /**
     * Stores the Activity first, because registerLifecycleCallbacks returns early while activity
     * is null; the effect manager only receives it when PlayerManager already has one.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        Logger.info("VAP-DEBUG: Plugin attached to Activity: " + binding.getActivity().getClass().getName());
        activity = binding.getActivity();

        // 将Activity传递给EffectManager
        if (playerManager != null && playerManager.getEffectManager() != null) {
            playerManager.getEffectManager().attachActivity(activity);
        }

        // 注册Activity生命周期回调
        registerLifecycleCallbacks();
    }

    /**
     * Wires the engine side: context, channel and handler, logging, the manager singletons,
     * leftover-state cleanup, event manager binding and the platform view factory.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        Logger.info("FlutterPlayerKitV2Plugin attached to engine");

        // 初始化基础组件
        appContext = binding.getApplicationContext();
        // Published statically so getSharedContext works for callers outside the plugin instance.
        sAppContext = appContext;

        // 设置方法通道
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_player_kit_v2");
        // From here on, calls from Dart reach onMethodCall on this instance.
        channel.setMethodCallHandler(this);

        // 配置日志
        Logger.configure(appContext, false); // 默认关闭日志，由Flutter层控制

        // 在 Logger.configure() 之后调用 Logger.init()
        Logger.init();

        // 获取单例实例
        playerManager = PlayerManager.getInstance();
        // Both managers are process-wide singletons and can still carry state from an earlier
        // attachment, so they are checked before the new channel is bound.
        eventManager = EventManager.getInstance();

        // 检测到残留状态时停止后台保活服务并强制清理
        if (playerManager.hasResidualState()) {
            Logger.warn("⚠️ 检测到 PlayerManager 残留状态（前台服务保活场景），强制清理");
            // The keep-alive service is stopped before release so it is not left running against
            // the manager state being torn down.
            RtmpPlaybackService.stop(appContext);
            playerManager.release();
        }
        // An EventManager that still reports initialized is released, so the initialize call
        // further down binds it to this engine's channel and not the old one.
        if (eventManager.isInitialized()) {
            Logger.warn("⚠️ 检测到 EventManager 残留状态，强制清理");
            eventManager.release();
        }

        // 获取Activity引用（用于动效执行）
        // 尝试从Context中获取Activity
        if (appContext instanceof android.content.ContextWrapper) {
            // The application context is a ContextWrapper, so this looks one level down at its
            // base context; if that is not an Activity, activity keeps its value until
            // onAttachedToActivity sets it.
            Context baseContext = ((android.content.ContextWrapper) appContext).getBaseContext();
            if (baseContext instanceof Activity) {
                this.activity = (Activity) baseContext;
                Logger.info("VAP-DEBUG: 从ContextWrapper获取Activity成功: " + activity.getClass().getName());
            } else {
                Logger.warn("VAP-DEBUG: ContextWrapper的baseContext不是Activity: " + baseContext.getClass().getName());
            }
        } else {
            Logger.warn("VAP-DEBUG: Context不是ContextWrapper类型: " + appContext.getClass().getName());
        }

        // 初始化事件管理器
        eventManager.initialize(channel);

        // 注册PlayerView工厂
        binding.getPlatformViewRegistry().registerViewFactory(
            "flutter_player_video_view",
            new PlayerViewFactory(playerManager)
        );

        // Engine setup does not set initialized; Dart must still call "initialize" before the
        // gated methods work. The view factory registered above shares the same PlayerManager
        // under "flutter_player_video_view".
        Logger.info("FlutterPlayerKitV2Plugin setup completed");
    }

    /**
     * Unregisters callbacks before clearing activity, because unregistering goes through
     * activity.getApplication(); in the other order the callbacks would stay registered.
     */
    @Override
    public void onDetachedFromActivity() {
        Logger.info("VAP-DEBUG: Plugin detached from Activity");

        // 移除Activity生命周期回调
        unregisterLifecycleCallbacks();

        activity = null;

        // 移除Activity引用
        if (playerManager != null && playerManager.getEffectManager() != null) {
            // Tells the effect manager that no Activity is available anymore.
            playerManager.getEffectManager().attachActivity(null);
        }
    }

    /**
     * Only logs, so activity and the registered callbacks survive the configuration change until
     * the reattach below replaces the Activity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Logger.info("VAP-DEBUG: Plugin detached from Activity for config changes");
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        Logger.info("VAP-DEBUG: Plugin reattached to Activity after config changes");
        // Lifecycle callbacks are not registered again here, because they were not removed by the
        // config-change detach.
        activity = binding.getActivity();

        // 将Activity重新传递给EffectManager
        if (playerManager != null && playerManager.getEffectManager() != null) {
            playerManager.getEffectManager().attachActivity(activity);
        }
    }

    /**
     * Mirrors handleDispose and also detaches the channel; sAppContext and the static background
     * flag are left as they are.
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Logger.info("FlutterPlayerKitV2Plugin detached from engine");

        // 停止后台保活服务
        if (appContext != null) {
            RtmpPlaybackService.stop(appContext);
        }

        // 清理方法通道
        if (channel != null) {
            // The handler is cleared before the field so no further calls reach this instance.
            channel.setMethodCallHandler(null);
            channel = null;
        }

        // 清理管理器
        if (playerManager != null) {
            playerManager.release();
        }
        if (eventManager != null) {
            eventManager.release();
        }

        // A later engine attach followed by "initialize" is needed before gated methods run again.
        initialized = false;
        Logger.info("FlutterPlayerKitV2Plugin cleanup completed");
    }

    /**
     * Every handler replies through the same Result. Anything a handler throws synchronously is
     * caught below and becomes a PLUGIN_ERROR, while handlers that reply later do so from their
     * own callbacks or posted runnables.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Logger.debug("Method called: " + call.method);

        try {
            switch (call.method) {
                case "initialize":
                    handleInitialize(call, result);
                    break;
                case "setPlayMode":
                    handleSetPlayMode(call, result);
                    break;
                case "startPlay":
                    handleStartPlay(call, result);
                    break;
                case "stopPlay":
                    handleStopPlay(call, result);
                    break;
                case "notifyRoomSwitch":
                    handleNotifyRoomSwitch(call, result);
                    break;
                case "updateCurrentRoomId":
                    handleUpdateRoomId(call, result);
                    break;
                case "cleanupForRoomSwitch":
                    handleCleanupForRoomSwitch(call, result);
                    break;
                case "clearPKLayoutCache":
                    handleClearPkLayoutCache(call, result);
                    break;
                case "forceLeaveAllChannels":
                    handleForceLeaveAll(call, result);
                    break;
                case "preloadRooms":
                    handlePreloadRooms(call, result);
                    break;
                case "renewToken":
                    handleRenewToken(call, result);
                    break;
                case "playEffect":
                    handlePlayEffect(call, result);
                    break;
                case "stopEffect":
                    handleStopEffect(call, result);
                    break;
                case "stopAllEffects":
                    handleStopAllEffects(call, result);
                    break;
                case "updateSecondaryChannel":
                    handleUpdateSecondaryChannel(call, result);
                    break;
                case "forceStopSecondaryChannel":
                    handleForceStopSecondary(call, result);
                    break;
                // 播放器状态管理方法
                case "getPlayerState":
                    handleGetPlayerState(call, result);
                    break;
                case "getCurrentPlayMode":
                    handleGetPlayMode(call, result);
                    break;
                case "switchLayoutMode":
                    handleSwitchLayoutMode(call, result);
                    break;
                case "setAnimatingState":
                    handleSetAnimating(call, result);
                    break;
                case "updateVideoLayout":
                    handleUpdateVideoLayout(call, result);
                    break;
                case "dispose":
                    handleDispose(call, result);
                    break;
                case "startPrivateChat":
                    handleStartPrivateChat(call, result);
                    break;
                case "stopPrivateChat":
                    handleStopPrivateChat(call, result);
                    break;
                case "clearCooldownProtection":
                    handleClearCooldown(call, result);
                    break;
                case "switchPrivateChatVideoPosition":
                    handleSwitchPrivateVideoPosition(call, result);
                    break;
                case "setPrivateChatAvatarInfo":
                    handleSetAvatarInfo(call, result);
                    break;
                case "setPrivateChatVideoArgs":
                    handleSetVideoArgs(call, result);
                    break;
                case "setPrivateChatVideoVisible":
                    handleSetVideoVisible(call, result);
                    break;
                case "startLocalPreview":
                    handleStartPreview(call, result);
                    break;
                case "stopLocalPreview":
                    handleStopPreview(call, result);
                    break;
                case "switchCamera":
                    handleSwitchCamera(call, result);
                    break;
                case "setPrivateChatMirror":
                    handleSetMirror(call, result);
                    break;
                case "enablePrivateChatVideo":
                    handleEnablePrivateVideo(call, result);
                    break;
                case "enableLocalPreviewVideo":
                    handleEnableLocalVideo(call, result);
                    break;
                case "enableLocalPreviewAudio":
                    handleEnableLocalAudio(call, result);
                    break;
                case "enablePrivateChatAudio":
                    handleEnablePrivateAudio(call, result);
                    break;
                case "muteRemoteAudioStream":
                    handleMuteRemoteAudio(call, result);
                    break;
                case "immediatelyMuteAllAudio":
                    handleMuteAllAudio(call, result);
                    break;
                case "setAudioRoute":
                    handleSetAudioRoute(call, result);
                    break;
                case "pausePlay":
                    handlePausePlay(call, result);
                    break;
                case "resumePlay":
                    handleResumePlay(call, result);
                    break;
                case "onResume":
                    handleOnResume(call, result);
                    break;
                case "onStop":
                    handleOnStop(call, result);
                    break;
                case "setBackgroundState":
                    handleSetBackground(call, result);
                    break;
                case "onNetworkRestored":
                    handleNetworkRestored(call, result);
                    break;
                case "onNetworkDisconnected":
                    handleNetworkDisconnected(call, result);
                    break;
                case "forceLayoutRefresh":
                    handleForceLayoutRefresh(call, result);
                    break;
                case "resolveLicenceAssetPath":
                    handleResolveLicence(call, result);
                    break;
                case "setLoggingEnabled":
                    // Handled inline and not gated on initialization, so logging can be switched
                    // before "initialize"; the Boolean is passed to Logger as received.
                    Boolean enabled = call.argument("enabled");
                    Logger.setEnabled(enabled);
                    result.success(null);
                    break;
                // 后台保活服务
                case "enableBackgroundPlayback":
                    // These two handlers take only the Result, because they read no arguments and
                    // do not need initialization.
                    handleEnableBackground(result);
                    break;
                case "disableBackgroundPlayback":
                    handleDisableBackground(result);
                    break;
                default:
                    Logger.warn("Unknown method: " + call.method);
                    // Names not listed above get notImplemented, which Dart sees as a
                    // MissingPluginException.
                    result.notImplemented();
                    break;
            }
        } catch (Exception e) {
            Logger.error("Exception handling method call: " + call.method, e);
            // The message and toString of the exception are passed as error message and details.
            result.error("PLUGIN_ERROR", "Exception: " + e.getMessage(), e.toString());
        }
    }

    // MARK: - 方法处理器

    public final void handleInitialize(MethodCall call, Result result) {
        // Repeated initialization is answered with code 4 as a success value, and nothing is
        // reinitialized.
        if (initialized) {
            Logger.warn("Plugin already initialized");
            result.success(4);
            return;
        }

        String appId = call.argument("appId");
        Map<String, Object> params = call.argument("params");

        // appId is the only required argument; a null or empty string is answered with
        // INVALID_PARAMS before any component is touched.
        if (appId == null || appId.isEmpty()) {
            Logger.error("Missing appId parameter");
            result.error("INVALID_PARAMS", "AppId is required", null);
            return;
        }

        Logger.info("Initializing plugin with appId: " + appId);

        // 合并参数
        if (params == null) {
            // An absent params map is replaced so appId can be merged in; when Dart did send one,
            // that same map gets the appId entry.
            params = new HashMap<>();
        }
        params.put("appId", appId);

        // 🔧 初始化 Fresco（用于 VAP 动效加载网络图片）
        // 注意：Fresco 需要在使用前初始化一次
        if (!FrescoHelper.isInitialized()) {
            // Fresco is initialized at most once per process, guarded by FrescoHelper's own flag.
            FrescoHelper.initialize(appContext);
            Logger.info("Fresco initialized in PKV2");
        } else {
            Logger.debug("Fresco already initialized, skipping");
        }

        // dispose 释放了事件管理器，重新初始化时再次初始化（已初始化时直接返回）
        eventManager.initialize(channel);

        // 调用播放器管理器初始化
        int errorCode = playerManager.initialize(appContext, params);

        // Only code 0 marks the plugin initialized. Any other code is still sent as a success
        // value, so Dart must read the integer, and a failed attempt can be retried.
        if (errorCode == 0) {
            initialized = true;
            Logger.info("Plugin initialized successfully");
        } else {
            Logger.error("Plugin initialization failed: " + errorCode);
        }

        result.success(errorCode);
    }

    public final void handleSetPlayMode(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // playMode is a required integer (the numbering is listed in describePlayMode); a missing
        // value is rejected.
        Integer playMode = call.argument("playMode");
        if (playMode == null) {
            result.error("INVALID_PARAMS", "Play mode is required", null);
            return;
        }

        // 获取强制清理保护期标志
        Boolean forceClearProtection = call.argument("forceClearProtection");
        // A missing forceClearProtection counts as false.
        boolean shouldForceClear = forceClearProtection != null && forceClearProtection;

        Logger.info("Setting play mode: " + playMode + ", forceClearProtection: " + shouldForceClear);

        try {
            int errorCode = playerManager.setPlayMode(playMode, shouldForceClear);

            Logger.info("🔥 setPlayMode returned: " + errorCode);

            // Sending the reply has its own try, so a failure while replying is logged here and
            // does not reach the outer catch, which would try to reply a second time with an
            // error.
            try {
                result.success(errorCode);
                Logger.info("🔥 Result sent successfully: " + errorCode);
            } catch (IllegalStateException e) {
                Logger.error("🔥 Result already called in handleSetPlayMode: " + e.getMessage(), e);
            } catch (Exception e) {
                Logger.error("🔥 Exception while sending result in handleSetPlayMode: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Logger.error("🔥 Exception in setPlayMode: " + e.getMessage(), e);
            try {
                result.error("SET_PLAY_MODE_ERROR", "Failed to set play mode: " + e.getMessage(), null);
            } catch (IllegalStateException ex) {
                Logger.error("🔥 Result already called when handling exception: " + ex.getMessage(), ex);
            } catch (Exception ex) {
                Logger.error("🔥 Exception while sending error result: " + ex.getMessage(), ex);
            }
        }
    }

    public final void handleStartPlay(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // The whole params map goes to PlayerManager.startPlay unchanged, and its integer code is
        // the reply.
        Map<String, Object> params = call.argument("params");
        if (params == null) {
            result.error("INVALID_PARAMS", "Play parameters are required", null);
            return;
        }

        Logger.info("Starting play with params: " + params.toString());

        int errorCode = playerManager.startPlay(params);
        result.success(errorCode);
    }

    public final void handleStopPlay(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [StopPlay] 停止播放");

        // The code from stopPlay is forwarded as the reply value, not turned into an error.
        int errorCode = playerManager.stopPlay();

        Logger.info("PKV2-I: [StopPlay] ✅ 停止播放完成");
        result.success(errorCode);
    }

    /**
     * 处理房间切换通知 - 触发槽位轮转机制
     */
    public final void handleNotifyRoomSwitch(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // roomId is required as a String here; isNext is optional and a null counts as false.
        String roomId = call.argument("roomId");
        Boolean isNextOrPrevious = call.argument("isNext");

        if (roomId == null) {
            result.error("INVALID_PARAMS", "房间ID不能为空", null);
            return;
        }

        Logger.info("🔄 通知房间切换: roomId=" + roomId + ", isNext=" + isNextOrPrevious);

        // A failure during slot rotation is only logged; the reply is 0 either way, so the Dart
        // room-switch flow is never blocked by it.
        try {
            // 通知PlayerManager进行槽位轮转
            playerManager.notifyRoomSwitch(roomId, isNextOrPrevious != null ? isNextOrPrevious : false);
            Logger.info("PKV2-I: [Plugin] ✅ 已触发槽位轮转 - roomId=" + roomId);
        } catch (Exception e) {
            Logger.error("PKV2-E: [Plugin] 槽位轮转失败: " + e.getMessage());
        }
        result.success(0); // 不阻塞流程
    }

    /**
     * 处理更新当前房间ID
     */
    public final void handleUpdateRoomId(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // Unlike notifyRoomSwitch, roomId is read as an Integer here; an argument of another type
        // fails the cast and ends in onMethodCall's PLUGIN_ERROR.
        Integer roomId = call.argument("roomId");
        if (roomId == null) {
            result.error("INVALID_PARAMS", "房间ID不能为空", null);
            return;
        }

        Logger.info("PKV2-ROOM: [Plugin] 🏠 收到更新房间ID请求: " + roomId);
        playerManager.updateCurrentRoomId(roomId);
        result.success(0);
    }

    /**
     * 处理房间切换清理，清理完成后异步返回结果
     */
    public final void handleCleanupForRoomSwitch(MethodCall call, Result result) {
        // The reply is not sent by this method but by the cleanup callback, so the Dart future
        // stays pending until PlayerManager reports that cleanup has finished.
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("🧹 [CLEANUP] ========== 开始处理房间切换清理 ==========");

        // 防止回调重复触发时多次发送结果
        AtomicBoolean resultCalled = new AtomicBoolean(false);

        // resultCalled lives in this method's frame and is shared with the callback; compareAndSet
        // lets only the first completion reply, because a Result accepts a single reply.
        Logger.info("🧹 [CLEANUP] 调用 playerManager.cleanupForRoomSwitch");
        playerManager.cleanupForRoomSwitch(new PlayerManager.CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
                Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调被触发 ==========");
                Logger.info("🧹 [CLEANUP] 回调线程: " + Thread.currentThread().getName());
                Logger.info("🧹 [CLEANUP] resultCalled当前值: " + resultCalled.get());
                Logger.info("🧹 [CLEANUP] Room switch cleanup completed, notifying Flutter");

                // A second onCleanupCompleted finds the flag already true and returns without
                // replying.
                if (!resultCalled.compareAndSet(false, true)) {
                    Logger.warn("🧹 [CLEANUP] ❌ Result already called, skipping duplicate callback");
                    Logger.warn("🧹 [CLEANUP] resultCalled状态: " + resultCalled.get());
                    return;
                }

                Logger.info("🧹 [CLEANUP] ✅ resultCalled设置为true，准备发送result");

                try {
                    // The reply thread depends on appContext: a live Activity uses runOnUiThread,
                    // a finishing or destroyed one falls back to a main-looper Handler, and any
                    // other context replies directly on the thread that ran the callback.
                    if (appContext instanceof Activity) {
                        Activity contextActivity = (Activity) appContext;
                        Logger.info("🧹 [CLEANUP] Context是Activity，检查状态");
                        Logger.info("🧹 [CLEANUP] Activity.isFinishing(): " + contextActivity.isFinishing());
                        Logger.info("🧹 [CLEANUP] Activity.isDestroyed(): " + contextActivity.isDestroyed());

                        // runOnUiThread is only used while the Activity is neither finishing nor
                        // destroyed.
                        if (!contextActivity.isFinishing() && !contextActivity.isDestroyed()) {
                            Logger.info("🧹 [CLEANUP] Activity状态正常，使用runOnUiThread");
                            contextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info("🧹 [CLEANUP] runOnUiThread Runnable执行，线程: "
                                            + Thread.currentThread().getName());
                                    try {
                                        Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via runOnUiThread");
                                        result.success(0);
                                        Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (runOnUiThread)");
                                    } catch (IllegalStateException e) {
                                        Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via runOnUiThread: "
                                                + e.getMessage(), e);
                                    } catch (Exception e) {
                                        Logger.error("🧹 [CLEANUP] ❌ Failed to send result via runOnUiThread: "
                                                + e.getMessage(), e);
                                    }
                                }
                            });
                        } else {
                            Logger.warn("🧹 [CLEANUP] ⚠️ Activity is finishing/destroyed, cannot use runOnUiThread");
                            Logger.info("🧹 [CLEANUP] 使用Handler.post发送result");
                            // The main-looper Handler does not depend on Activity state, so the
                            // reply still reaches the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info("🧹 [CLEANUP] Handler.post Runnable执行，线程: "
                                            + Thread.currentThread().getName());
                                    try {
                                        Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via Handler");
                                        result.success(0);
                                        Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (Handler)");
                                    } catch (IllegalStateException e) {
                                        Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via Handler: "
                                                + e.getMessage(), e);
                                    } catch (Exception e) {
                                        Logger.error("🧹 [CLEANUP] ❌ Failed to send result via Handler: "
                                                + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } else {
                        // No thread switch here; the log records whether the callback thread is
                        // the main thread.
                        Logger.info("🧹 [CLEANUP] Context不是Activity，直接调用result.success");
                        Logger.info("🧹 [CLEANUP] 当前线程: " + Thread.currentThread().getName());
                        Logger.info("🧹 [CLEANUP] 是否为主线程: "
                                + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                        try {
                            Logger.info("🧹 [CLEANUP] 准备调用 result.success(SUCCESS) via direct call");
                            result.success(0);
                            Logger.info("🧹 [CLEANUP] ✅ Result sent successfully (direct call)");
                        } catch (IllegalStateException e) {
                            Logger.error("🧹 [CLEANUP] ❌ IllegalStateException via direct call: "
                                    + e.getMessage(), e);
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] ❌ Exception via direct call: " + e.getMessage(), e);
                        }
                    }
                } catch (IllegalStateException e) {
                    // These outer catches only cover exceptions thrown while choosing and
                    // scheduling the reply; failures inside the posted runnables are caught within
                    // them.
                    Logger.error("🧹 [CLEANUP] ❌ Result already called (外层catch): " + e.getMessage(), e);
                    Logger.error("🧹 [CLEANUP] Stack trace: ", e);
                } catch (Exception e) {
                    Logger.error("🧹 [CLEANUP] ❌ Exception while sending result (外层catch): "
                            + e.getMessage(), e);
                    Logger.error("🧹 [CLEANUP] Stack trace: ", e);
                }

                Logger.info("🧹 [CLEANUP] ========== onCleanupCompleted 回调执行完成 ==========");
            }
        });
        // The callback may already have run if cleanup finished synchronously inside the call
        // above.
        Logger.info("🧹 [CLEANUP] cleanupForRoomSwitch调用完成，等待异步回调");
    }


    public final void handleForceLeaveAll(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("Force leaving all channels");

        // ✅ 停止所有RTMP播放器（防止切后台时恢复）
        Logger.warn("PKV2-FIX: [ForceLeave] 🔥 强制停止所有RTMP播放器（防止切后台恢复）");
        // RTMP players are stopped first, before any RTC work.
        playerManager.forceStopAllRtmp();

        // ✅ 强制离开所有RTC频道
        ChannelManager channelManager = ChannelManager.getInstance();
        // RTC work is skipped when there is no ChannelManager instance; the PlayerManager steps
        // below still run.
        if (channelManager != null) {
            // 直接强制离开所有频道，不检查 isJoined 状态，并立即静音所有音频（防止声音残留）
            Logger.warn("PKV2-FIX: [ForceLeave] 🔥 无条件离开 RTC 频道（不检查 isJoined 状态）");
            // Remote audio is muted before leaving, and leaving is unconditional, not tied to the
            // join state the manager reports.
            channelManager.muteAllRemoteAudioStreams2(true);
            // ✅ 无条件离开频道
            channelManager.forceLeaveAllChannels();
        }

        // ✅ 停止Player管理器
        playerManager.stopPlay();

        // ✅ 重置所有状态
        playerManager.resetAfterForceLeave();

        // The reply is always 0 once these steps have run; an exception in any of them goes to
        // onMethodCall's PLUGIN_ERROR.
        result.success(0);
    }

    /**
     * 处理房间预取请求
     */
    public final void handlePreloadRooms(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        List<String> roomIds = call.argument("roomIds");
        // A null or empty list is not an error: it is answered with code 2 as a success value and
        // nothing is preloaded.
        if (roomIds == null || roomIds.isEmpty()) {
            Logger.warn("PKV2-W: [Preload] No room IDs provided");
            result.success(2);
            return;
        }

        Logger.info("PKV2-I: [Preload] Preloading rooms: " + roomIds);

        // 直接在PlayerManager中处理预取
        playerManager.preloadRooms(roomIds);

        // preloadRooms returns nothing, so the reply is 0 whenever the call completes.
        result.success(0);
    }

    /**
     * 处理Token续期请求
     */
    public final void handleRenewToken(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        String channelType = call.argument("channelType");
        String token = call.argument("token");

        // Both channelType and token must be present; PlayerManager decides what channelType
        // values it accepts and returns the code that is sent back.
        if (channelType == null || token == null) {
            result.error("INVALID_PARAMS", "Channel type and token are required", null);
            return;
        }

        Logger.info("Renewing token for channel: " + channelType);

        // 在PlayerManager中处理Token续期
        int errorCode = playerManager.renewToken(channelType, token);
        result.success(errorCode);
    }

    // MARK: - 工具方法

    public final void handleResolveLicence(MethodCall call, Result result) {
        // Not gated on initialization, and it never replies with an error: a missing asset name or
        // context, or any failure while copying, replies null, and success replies an absolute
        // file path.
        String assetName = call.argument("assetName");
        if (assetName == null || appContext == null) {
            result.success(null);
            return;
        }
        try {
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            // FlutterLoader turns the Dart-side asset name into the path under which the APK's
            // AssetManager stores it.
            String assetPath = loader.getLookupKeyForAsset(assetName);
            InputStream inputStream = appContext.getAssets().open(assetPath);

            // 复制到内部存储
            File destDir = new File(appContext.getFilesDir(), "flutter_licence");
            // The target folder is flutter_licence under the app's files directory; a failure to
            // create it shows up as an exception when the file is opened and ends in a null reply.
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
            // The file takes only the last segment of the asset name, for example
            // "assets/lic/app.lic" becomes "app.lic", so two assets with the same last segment
            // share one destination.
            int lastSlash = assetName.lastIndexOf('/');
            String fileName = lastSlash >= 0 ? assetName.substring(lastSlash + 1) : assetName;
            File destFile = new File(destDir, fileName);

            // Copies in 4096-byte chunks until read returns -1, replacing any earlier copy of the
            // file.
            java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            inputStream.close();

            String absolutePath = destFile.getAbsolutePath();
            Logger.info("Resolved licence asset path: " + absolutePath);
            result.success(absolutePath);
        } catch (Exception e) {
            Logger.error("Failed to resolve licence asset path: " + assetName, e);
            result.success(null);
        }
    }

    /**
     * Replies NOT_INITIALIZED itself when the flag is false, so every caller must return at once
     * on false and must not reply again.
     */
    public final boolean checkInitialized(Result result) {
        if (!initialized) {
            Logger.error("Plugin not initialized");
            result.error("NOT_INITIALIZED", "Plugin must be initialized first", null);
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null activity and registers at most once, since a set lifecycleCallbacks field
     * makes later calls skip; the callbacks go on the Application, which reports every Activity's
     * lifecycle.
     */
    public final void registerLifecycleCallbacks() {
        if (activity == null) {
            Logger.warn("PKV2-W: [Android-Plugin] Activity 为空，无法设置生命周期回调");
            return;
        }

        if (lifecycleCallbacks != null) {
            Logger.warn("PKV2-W: [Android-Plugin] 生命周期回调已经设置，跳过");
            return;
        }

        try {
            // The LifecycleCallbacks instance is given this plugin.
            lifecycleCallbacks = new LifecycleCallbacks(this);
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            Logger.info("PKV2-I: [Android-Plugin] Activity 生命周期回调已注册 ✅");
        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] 设置 Activity 生命周期回调失败: " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing when either the activity or the callbacks field is null; the field is cleared
     * only after a successful unregister.
     */
    public final void unregisterLifecycleCallbacks() {
        if (activity != null && lifecycleCallbacks != null) {
            try {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
                Logger.info("PKV2-I: [Android-Plugin] Activity 生命周期回调已移除 ✅");
            } catch (Exception e) {
                Logger.error("PKV2-E: [Android-Plugin] 移除 Activity 生命周期回调失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 设置私聊镜像
     */
    public final void handleSetMirror(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // isMirror is required; it is passed to setMirrorMode unchanged, while the log shows the
        // opposite value as the effective mirror state.
        Boolean isMirror = call.argument("isMirror");
        if (isMirror == null) {
            result.error("INVALID_PARAMS", "isMirror is required", null);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Setting mirror - isMirror: "
                + isMirror + " (inverted logic: actual "
                + (isMirror ? "DISABLED" : "ENABLED") + ")");

        // The controller from getInstance is used here without a null check.
        PrivateChatController pcm = PrivateChatController.getInstance();

        int errorCode = pcm.setMirrorMode(isMirror);
        result.success(errorCode);
    }

    /**
     * 处理切换布局模式请求（PK ↔ Single）
     */
    public final void handleSwitchLayoutMode(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // targetMode is required; animate is optional and defaults to true further down.
        String targetMode = call.argument("targetMode");
        Boolean animate = call.argument("animate");

        if (targetMode == null) {
            result.error("INVALID_ARGUMENT", "targetMode is required", null);
            return;
        }

        // 🔧 [LayoutInterceptor] 使用统一拦截器检查外部插入
        java.util.Map<String, Object> args = call.arguments();
        // The interceptor sees the full argument map; when it blocks the call, Dart receives 0 as
        // a success value and the reason only appears in the log.
        LayoutInterceptor.InterceptResult interceptResult =
            LayoutInterceptor.getInstance().intercept("switchLayoutMode", args);
        if (!interceptResult.isAllowed()) {
            Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 switchLayoutMode: " + interceptResult.reason);
            result.success(0);
            return;
        }

        // 默认启用动画
        if (animate == null) {
            animate = true;
        }

        Logger.info("Switching layout mode to: " + targetMode + ", animate: " + animate);

        // 调用布局容器的布局更新方法
        try {
            // With no PlayerManager, no video view or no layout container, the layout step is
            // skipped but the reply is still 0.
            PlayerLayoutContainer container = null;
            if (playerManager != null && playerManager.getVideoView() != null) {
                container = playerManager.getVideoView().getLayoutContainer();
            }

            if (container != null) {
                // "PK_DUAL", compared ignoring case, applies the PK layout with PlayerManager's
                // stored top, height and width, which are boxed Doubles; any other value such as
                // "SINGLE" switches to full screen.
                if ("PK_DUAL".equalsIgnoreCase(targetMode)) {
                    Double pkTop = playerManager.getPkTop();
                    Double pkHeight = playerManager.getPkHeight();
                    Double pkWidth = playerManager.getPkWidth();

                    Logger.info("PKV2-FIX: [switchLayoutMode→PK_DUAL] 使用updateLayoutForPK, pkTop=" + pkTop + 
                                ", pkHeight=" + pkHeight + ", pkWidth=" + pkWidth);

                    container.updateLayoutForPK(pkTop, pkHeight, pkWidth);
                } else {
                    Logger.info("PKV2-FIX: [switchLayoutMode→SINGLE] 使用updateLayoutForFullScreen");
                    container.updateLayoutForFullScreen();
                }
            } else {
                Logger.warn("PKV2-FIX: [switchLayoutMode] container为null，跳过");
            }
        } catch (Exception e) {
            // Layout exceptions are only logged, and Dart still gets 0.
            Logger.error("PKV2-FIX: [switchLayoutMode] 异常: " + e.getMessage(), e);
        }

        result.success(0);
    }

    /**
     * 处理设置动画状态
     */
    public final void handleSetAnimating(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // isAnimating is required and forwarded to the FirstFrameManager singleton.
        Boolean isAnimating = call.argument("isAnimating");
        if (isAnimating == null) {
            result.error("INVALID_ARGUMENT", "isAnimating is required", null);
            return;
        }

        Logger.info("Setting animating state: " + isAnimating);
        FirstFrameManager.getInstance().setAnimating(isAnimating);

        result.success(0);
    }

    /**
     * 处理释放资源
     */
    public final void handleDispose(MethodCall call, Result result) {
        // Not gated on initialization, so it can run repeatedly; unlike engine detach it keeps the
        // channel and handler, so a later "initialize" can rebind the event manager and start
        // again.
        Logger.info("Disposing plugin resources");

        // 停止后台服务
        if (appContext != null) {
            RtmpPlaybackService.stop(appContext);
        }

        // 释放资源
        if (playerManager != null) {
            playerManager.release();
        }

        if (eventManager != null) {
            eventManager.release();
        }

        // After this every gated handler answers NOT_INITIALIZED until initialize succeeds again.
        initialized = false;
        result.success(0);
    }

    // MARK: - Effect Methods

    public final void handlePlayEffect(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // url and effectType are required; priority defaults to 0, fullScreen to false, and
        // waterMaskName may stay null.
        String url = call.argument("url");
        String effectType = call.argument("effectType");
        Integer priority = call.argument("priority");
        Boolean fullScreen = call.argument("fullScreen");
        String waterMaskName = call.argument("waterMaskName");

        if (url == null || effectType == null) {
            result.error("INVALID_PARAMS", "URL and effect type are required", null);
            return;
        }

        if (priority == null) priority = 0;
        if (fullScreen == null) fullScreen = false;

        Logger.info("VAP-DEBUG: Playing effect: " + effectType + ", URL: " + url);
        Logger.info("VAP-DEBUG: handlePlayEffect调用 - priority: " + priority + ", fullScreen: " + fullScreen + ", waterMask: " + (waterMaskName != null ? waterMaskName : "无"));

        // 检查playerManager是否正确初始化
        Logger.info("VAP-DEBUG: playerManager状态: " + (playerManager != null));
        if (playerManager != null) {
            Logger.info("VAP-DEBUG: getEffectManager状态: " + (playerManager.getEffectManager() != null));
        }

        // The effect manager is called on the current thread; any exception, including one from a
        // missing effect manager, becomes EFFECT_ERROR.
        String taskId;
        try {
            // 直接调用，不使用runOnUiThread
            taskId = playerManager.getEffectManager().playEffect(url, effectType, priority, 1, fullScreen, waterMaskName, null);
            Logger.info("VAP-DEBUG: EffectManager.playEffect返回taskId: " + taskId);
        } catch (Exception e) {
            Logger.error("VAP-DEBUG: EffectManager.playEffect调用异常", e);
            result.error("EFFECT_ERROR", "Failed to call playEffect: " + e.getMessage(), null);
            return;
        }

        // A null task id means the effect did not start; otherwise Dart gets a map with the taskId
        // and success true, and needs that taskId to stop the effect later.
        if (taskId != null) {
            Map<String, Object> response = new HashMap<>();
            response.put("taskId", taskId);
            response.put("success", true);
            result.success(response);
        } else {
            result.error("EFFECT_ERROR", "Failed to start effect", null);
        }
    }

    public final void handleStopEffect(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // taskId is required; the effect is then stopped on the main thread.
        String taskId = call.argument("taskId");
        if (taskId == null) {
            result.error("INVALID_PARAMS", "Task ID is required", null);
            return;
        }

        // Method-channel handlers normally run on the main thread, so the direct branch is the
        // usual one; otherwise the stop is posted to the front of the main queue and the reply is
        // sent from there.
        Logger.info("Stopping effect: " + taskId + ", 当前线程: " + Thread.currentThread().getName());

        // 确保在主线程中调用
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On this path an exception is not caught here and is reported by onMethodCall as
            // PLUGIN_ERROR.
            playerManager.getEffectManager().stopEffect(taskId);
            result.success(0);
        } else {
            // 投递到主线程队列最前面执行
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // The posted path catches its own exceptions and replies STOP_EFFECT_ERROR,
                    // because onMethodCall has already returned by the time it runs.
                    try {
                        Logger.info("handleStopEffect - [主线程] 执行stopEffect");
                        playerManager.getEffectManager().stopEffect(taskId);
                        result.success(0);
                    } catch (Exception e) {
                        Logger.error("handleStopEffect - [主线程] 执行异常", e);
                        result.error("STOP_EFFECT_ERROR", "Failed to stop effect: " + e.getMessage(), null);
                    }
                }
            });
        }
    }

    public final void handleStopAllEffects(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("Stopping all effects");

        // Goes straight to the effect manager and replies 0; a missing effect manager ends in
        // onMethodCall's PLUGIN_ERROR.
        playerManager.getEffectManager().stopAllEffects();
        result.success(0);
    }

    /**
     * 处理更新辅频道（RTC或RTMP）
     */
    public final void handleUpdateSecondaryChannel(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [Native] 收到更新副频道请求");

        // type selects the branch: "rtc" needs channel id, token and target uid; "rtmp" needs a
        // URL and target uid; any other value gets INVALID_TYPE.
        String type = call.argument("type");
        if (type == null) {
            result.error("INVALID_PARAMS", "Channel type is required", null);
            return;
        }

        try {
            if ("rtc".equals(type)) {
                // RTC辅频道参数
                String dstChannelId = call.argument("dstChannelId");
                String dstToken = call.argument("dstToken");
                Integer dstTargetUid = call.argument("dstTargetUid");
                Integer uid = call.argument("uid");

                if (dstChannelId == null || dstToken == null || dstTargetUid == null) {
                    result.error("INVALID_PARAMS", "RTC secondary channel requires dstChannelId, dstToken and dstTargetUid", null);
                    return;
                }

                // An absent local uid is sent as 0.
                if (uid == null) uid = 0;

                Logger.info("PKV2-I: [Native] 更新RTC副频道 - channelId: " + dstChannelId + ", targetUid: " + dstTargetUid + ", uid: " + uid);

                int errorCode = playerManager.updateRtcSecondaryChannel(dstChannelId, dstToken, dstTargetUid, uid);
                result.success(errorCode);

            } else if ("rtmp".equals(type)) {
                // RTMP辅频道参数
                String dstRtmpUrl = call.argument("dstRtmpUrl");
                Integer dstTargetUid = call.argument("dstTargetUid");

                // The RTMP branch takes only the URL and target uid, with no token or local uid.
                if (dstRtmpUrl == null || dstTargetUid == null) {
                    result.error("INVALID_PARAMS", "RTMP secondary channel requires dstRtmpUrl and dstTargetUid", null);
                    return;
                }

                Logger.info("PKV2-I: [Native] 更新RTMP副频道 - url: " + dstRtmpUrl);

                int errorCode = playerManager.updateRtmpSecondaryChannel(dstRtmpUrl, dstTargetUid);
                result.success(errorCode);

            } else {
                result.error("INVALID_TYPE", "Unknown channel type: " + type, null);
            }

        } catch (Exception e) {
            // Exceptions from either branch become UPDATE_FAILED with the message.
            Logger.error("PKV2-E: [Native] 更新副频道失败", e);
            result.error("UPDATE_FAILED", "Failed to update secondary channel: " + e.getMessage(), null);
        }
    }

    /**
     * 处理强制停止辅频道
     */
    public final void handleForceStopSecondary(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("🔥 收到强制停止副频道请求");

        try {
            // 直接调用PlayerManager的强制停止辅频道方法
            int errorCode = playerManager.forceStopSecondaryChannel();

            // Both branches reply the code as a success value; only the log level differs, so Dart
            // must check for non-zero itself.
            if (errorCode == 0) {
                Logger.info("🔥 ✅ 强制停止副频道成功");
                result.success(errorCode);
            } else {
                Logger.error("🔥 ❌ 强制停止副频道失败，错误码: " + errorCode);
                result.success(errorCode);
            }

        } catch (Exception e) {
            Logger.error("🔥 ❌ 强制停止副频道异常", e);
            result.error("FORCE_STOP_FAILED", "Failed to force stop secondary channel: " + e.getMessage(), null);
        }
    }

    /**
     * 处理获取播放器状态
     */
    public final void handleGetPlayerState(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        String playerId = call.argument("playerId");
        if (playerId == null) {
            result.error("INVALID_PARAMS", "Player ID is required", null);
            return;
        }

        Logger.debug("Getting player state: " + playerId);

        // A null state means PlayerManager does not know this playerId, which is answered with
        // PLAYER_NOT_FOUND.
        PlayerState state = playerManager.getPlayerState(playerId);

        if (state != null) {
            // 转换为Map返回
            Map<String, Object> stateMap = new HashMap<>();
            stateMap.put("playerId", state.getPlayerId());
            stateMap.put("playerType", state.getPlayerType());
            // The state enum is sent by its toString name; the other fields are passed as the
            // getters return them.
            stateMap.put("currentState", state.getState().toString());
            stateMap.put("hasFirstFrame", state.hasFirstFrame());
            stateMap.put("stateChangeTime", state.getStateChangeTime());
            stateMap.put("errorCode", state.getErrorCode());
            stateMap.put("errorMessage", state.getErrorMessage());

            result.success(stateMap);
        } else {
            result.error("PLAYER_NOT_FOUND", "Player not found: " + playerId, null);
        }
    }

    /**
     * 处理获取当前播放模式
     */
    public final void handleGetPlayMode(MethodCall call, Result result) {
        // Not gated on initialization; without a PlayerManager the mode is reported as 0.
        int playMode;
        if (playerManager != null) {
            playMode = playerManager.getPlayMode();
            Logger.debug("Current play mode: " + playMode);
        } else {
            Logger.debug("Player not initialized, returning NONE mode");
            playMode = 0;
        }

        Map<String, Object> modeInfo = new HashMap<>();
        modeInfo.put("playMode", playMode);
        // The reply pairs the number with its label, for example mode 5 returns "RTMP + RTMP".
        modeInfo.put("description", describePlayMode(playMode));

        result.success(modeInfo);
    }

    /**
     * 处理更新视频布局
     */
    public final void handleUpdateVideoLayout(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // Only usePKLayout is required; every other argument may be absent and is handled case by
        // case below.
        Boolean usePKLayout = call.argument("usePKLayout");
        String context = call.argument("context");
        Double pkTop = call.argument("pkTop");
        Double pkHeight = call.argument("pkHeight");
        Double pkWidth = call.argument("pkWidth");
        Boolean cacheParams = call.argument("cacheParams");
        Boolean forceUpdate = call.argument("forceUpdate"); // 强制更新标志

        // This log already calls playerManager.getPlayMode, before usePKLayout has been validated.
        Logger.info("PKV2-LAYOUT-DEBUG: [Plugin.handleUpdateVideoLayout] usePKLayout=" + usePKLayout + ", context=" + context +
                   ", pkTop=" + pkTop + ", pkHeight=" + pkHeight + ", forceUpdate=" + forceUpdate +
                   ", currentPlayMode=" + playerManager.getPlayMode());

        if (usePKLayout == null) {
            result.error("INVALID_ARGUMENT", "usePKLayout is required", null);
            return;
        }

        // 🔧 [LayoutInterceptor] 使用统一拦截器检查外部插入
        java.util.Map<String, Object> args = call.arguments();
        // Same interceptor gate as switchLayoutMode: a blocked call gets 0 as a success value and
        // the layout is left alone.
        LayoutInterceptor.InterceptResult interceptResult =
            LayoutInterceptor.getInstance().intercept("updateVideoLayout", args);
        if (!interceptResult.isAllowed()) {
            Logger.warn("🛡️ [Native] LayoutInterceptor 阻止 updateVideoLayout: " + interceptResult.reason);
            result.success(0);
            return;
        }

        Logger.info("PKV2-I: [Native] 更新视频布局 - usePKLayout: " + usePKLayout + ", context: " + context + ", cacheParams: " + cacheParams + ", forceUpdate: " + forceUpdate);

        // 🔍 [模式验证] 获取当前播放模式，验证布局合法性
        int currentPlayMode = playerManager.getPlayMode();
        // PK here means modes 3 to 6 (see isPkMode).
        boolean isPkMode = isPkMode(currentPlayMode);

        // 🔍 [强制更新检测] 如果明确要求强制更新，跳过所有验证
        boolean shouldForceUpdate = forceUpdate != null && forceUpdate;

        // forceUpdate skips the mode checks. Otherwise only requests whose context contains
        // "play_mode_sync" are checked: full screen is refused in a PK mode (e.g. mode 4), and a
        // PK layout is refused in a single mode other than 0 (e.g. mode 2 refuses, mode 0 passes).
        // Refusals reply 0 silently.
        if (shouldForceUpdate) {
            Logger.info("PKV2-FORCE: [Native] 🚀 强制布局更新请求，跳过所有验证");
            Logger.info("PKV2-FORCE: [Native]   - context: " + context);
            Logger.info("PKV2-FORCE: [Native]   - 当前PlayMode: " + currentPlayMode);
            Logger.info("PKV2-FORCE: [Native]   - 目标布局: " + (usePKLayout ? "PK双屏" : "全屏"));
        } else {
            // 🔍 [前置验证] 检查当前模式和请求的布局是否匹配（仅针对播放模式同步请求）
            // 拒绝在PK模式下切换到全屏
            if (!usePKLayout && isPkMode && context != null && context.contains("play_mode_sync")) {
                Logger.warn("PKV2-W: [Native] 拒绝全屏布局更新 - 当前是PK模式(" + currentPlayMode + "), 但请求全屏布局, context: " + context);
                result.success(0); // 静默拒绝，不报错
                return;
            }

            // 拒绝在单流模式下使用PK布局
            if (usePKLayout && !isPkMode && currentPlayMode != 0 && context != null && context.contains("play_mode_sync")) {
                Logger.warn("PKV2-W: [Native] 拒绝PK布局更新 - 当前是单流模式(" + currentPlayMode + "), 但请求PK布局, context: " + context);
                result.success(0); // 静默拒绝，不报错
                return;
            }
        }

        // ✅ 接收并设置 Flutter 同步过来的 dstTargetUid
        Integer dstTargetUid = call.argument("dstTargetUid");
        // Only a positive target uid is stored; null, 0 or negative values leave PlayerManager's
        // current value unchanged.
        if (dstTargetUid != null && dstTargetUid > 0) {
            playerManager.setDstTargetUid(dstTargetUid);
        }

        // 如果提供了PK布局参数并要求缓存，则缓存它们
        if (cacheParams != null && cacheParams && pkTop != null && pkHeight != null) {
            // Caching needs cacheParams true plus both top and height; width may be null and is
            // passed along as is.
            Logger.info("PKV2-I: [Native] 缓存PK布局参数 - top: " + pkTop + ", height: " + pkHeight + ", width: " + pkWidth);
            playerManager.cachePkLayout(pkTop, pkHeight, pkWidth);
        }

        // 应用新布局（根据forceUpdate决定是否强制更新）
        int result_code;
        // The force flag given to applyVideoLayout is the same one that skipped the checks above.
        if (shouldForceUpdate) {
            // 强制更新：跳过所有检查，直接更新
            result_code = playerManager.applyVideoLayout(usePKLayout, true);
        } else {
            // 普通更新：带智能检查
            result_code = playerManager.applyVideoLayout(usePKLayout, false);
        }

        // 布局应用成功后，在主线程上检查播放模式并发送视图绑定事件
        if (result_code == 0) {
            // On success the play-mode check is posted to the main looper and the reply below is
            // sent at once, so Dart gets the code before the view-binding event. The same Handler
            // is passed on so the check can schedule its own delayed retry.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> checkLayoutAfterSwitch(usePKLayout, handler));
        }

        result.success(result_code);
    }

    /**
     * Runs once, 100 ms after checkLayoutAfterSwitch saw a PK layout with a non-PK mode; it never
     * schedules another retry.
     */
    public final void recheckPlayMode(Boolean usePKLayout) {
        int playMode = playerManager.getPlayMode();
        Logger.info("PKV2-LAYOUT: 🔧 重新检查后的播放模式: " + playMode);

        // 房间切换期间跳过兜底保护
        boolean isRoomSwitching = playerManager.isRoomSwitching();

        // During a room switch a mode of 0 is bound as it is.
        if (isRoomSwitching && playMode == 0) {
            Logger.warn("PKV2-LAYOUT: 🔄 延迟检查时仍在房间切换中，playMode=0 是正确的，跳过PK布局保护");
            sendViewBinding(playMode, playerManager);
            return;
        }

        // Outside a room switch, a PK layout with mode 0 is bound as mode 5, for example an
        // intermediate 0 reported while PK is being set up. Any other single mode, such as 2, is
        // bound unchanged.
        if (playMode == 0 && usePKLayout && !isRoomSwitching) {
            Logger.warn("🛡️ PKV2-LAYOUT: PK布局保护 - 检测到播放模式被错误重置为0，强制使用PK模式: " + 5);
            playMode = 5;
        }

        sendViewBinding(playMode, playerManager);
    }

    /**
     * The background flag is cleared before the initialization check, so it changes even when the
     * call is then answered with NOT_INITIALIZED.
     */
    public final void handleOnResume(MethodCall call, Result result) {
        // 🔥 Native层自维护后台标志（不依赖Flutter传递的参数）
        // 用户从后台切回前台，立即清除后台标志
        setBackground(false);
        Logger.info("PKV2-I: [Android-Plugin] handleOnResume - 设置前台状态: false");

        if (!checkInitialized(result)) {
            return;
        }

        try {
            ChannelManager channelManager = ChannelManager.getInstance();

            // 🔥 检查播放模式,特殊处理RTMP+RTMP模式
            int playMode = playerManager.getPlayMode();
            Logger.info("PKV2-I: [Android-Plugin] onResume调用 - 当前播放模式: " + playMode);

            // Modes 5, 4 and 6 all check the RTMP players; checkRtmpPlayers looks at the second
            // player only in mode 5.
            if (playMode == 5) {
                Logger.info("PKV2-I: [Android-Plugin] 检测到RTMP+RTMP模式，检查播放器状态...");
                // 🔥 检查RTMP播放器状态
                checkRtmpPlayers();
            } else if (playMode == 4 || playMode == 6) {
                Logger.info("PKV2-I: [Android-Plugin] 检测到混合PK模式，检查RTMP播放器状态...");
                checkRtmpPlayers();
            }

            // 🔥 前后台切换时重新验证布局
            // 对于PK模式（双流），前后台切换后可能需要重新验证布局
            if (isPkMode(playMode)) {
                // Any PK mode (3 to 6) gets a delayed layout check and repair.
                Logger.info("PKV2-I: [Android-Plugin] 🔧 检测到PK模式，验证布局完整性...");
                verifyPkLayout();
            }

            // 🔥 预览模式特殊处理：只恢复摄像头，不重新绑定视图
            if (playMode == 8) {
                // Local preview (mode 8) only restarts the camera preview and returns here,
                // skipping the hardware and view restore below.
                Logger.info("PKV2-I: [Android-Plugin] 🔥 预览模式前台恢复 - 只恢复摄像头，视图保持可见");

                // 恢复摄像头预览
                if (channelManager != null && channelManager.getRtcEngine() != null) {
                    channelManager.getRtcEngine().startPreview();
                    Logger.info("PKV2-I: [Android-Plugin] 预览模式前台 - startPreview已调用");
                }

                Logger.info("PKV2-I: [Android-Plugin] onResume执行成功（预览模式优化）");
                result.success(0);
                return;
            }

            // Mode 7 is private chat.
            boolean isPrivateMode = (playMode == 7);

            if (isPrivateMode) {
                PrivateChatController pcm = PrivateChatController.getInstance();
                // Canvases are rebound before the camera check. With the camera off the handler
                // returns here, so local video is not re-enabled and the views below keep their
                // current visibility.
                if (pcm != null) {
                    boolean isVideoOpen = pcm.isCameraEnabled();
                    Logger.info("PKV2-I: [Android-Plugin] 私聊模式 - 本地视频状态: " + isVideoOpen);

                    // 重新绑定视频Canvas
                    Logger.info("PKV2-I: [Android-Plugin] 🔄 调用onResumeFromBackground进行视频Canvas重新绑定");
                    pcm.onResumeFromBackground();

                    if (!isVideoOpen) {
                        Logger.info("PKV2-I: [Android-Plugin] 摄像头已关闭，跳过视频恢复，保持头像显示");
                        result.success(0);
                        return;
                    }

                    Logger.info("PKV2-I: [Android-Plugin] 摄像头已开启，执行正常恢复");
                }
            }

            // 硬件层操作：恢复本地视频预览（私聊模式仅在摄像头开启时执行）
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                // Reached by every mode except 8, and in mode 7 only when the camera is on; it
                // undoes the mute that handleOnStop applies to the local video stream.
                channelManager.getRtcEngine().enableLocalVideo(true);
                channelManager.getRtcEngine().muteLocalVideoStream(false);

                // 🔥 私聊模式恢复前台时，显式更新发布选项，确保视频流被重新发布
                if (playMode == 7) {
                    // In private chat, publishing of microphone and camera tracks is set again
                    // explicitly; a failure here is only logged and the restore goes on.
                    try {
                        io.agora.rtc2.ChannelMediaOptions options = new io.agora.rtc2.ChannelMediaOptions();
                        options.publishMicrophoneTrack = true;
                        options.publishCameraTrack = true;
                        channelManager.getRtcEngine().updateChannelMediaOptions(options);
                        Logger.info("PKV2-I: [Android-Plugin] 🔥 私聊模式恢复 - 更新发布选项 publishCameraTrack=true");
                    } catch (Exception e) {
                        Logger.warn("PKV2-W: [Android-Plugin] 更新发布选项失败: " + e.getMessage());
                    }
                }
            }

            // All four video views, RTC and RTMP, main and secondary, are made visible again when
            // they exist, whatever the mode.
            if (playerManager.getVideoView() != null) {
                // 恢复RTC/RTMP视图可见性
                android.view.View rtcMainView = playerManager.getVideoView().getMainTextureView();
                android.view.View rtcSecondaryView = playerManager.getVideoView().getSubTextureView();
                if (rtcMainView != null) {
                    rtcMainView.setVisibility(android.view.View.VISIBLE);
                    Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTC主视图可见性");
                }
                if (rtcSecondaryView != null) {
                    rtcSecondaryView.setVisibility(android.view.View.VISIBLE);
                    Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTC副视图可见性");
                }

                android.view.View rtmpMainView = playerManager.getVideoView().getMainCloudVideoView();
                android.view.View rtmpSecondaryView = playerManager.getVideoView().getSubCloudVideoView();
                if (rtmpMainView != null) {
                    rtmpMainView.setVisibility(android.view.View.VISIBLE);
                    Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTMP主视图可见性");
                }
                if (rtmpSecondaryView != null) {
                    rtmpSecondaryView.setVisibility(android.view.View.VISIBLE);
                    Logger.info("PKV2-I: [Android-Plugin] ✅ 恢复RTMP副视图可见性");
                }
            }

            result.success(0);

        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] onResume异常: " + e.getMessage(), e);
            // Failures are reported as code 1 in a success reply, not as an error.
            result.success(1);
        }
    }

    /**
     * Does not change the background flag; it only hides views and mutes local video, and
     * handleOnResume or setBackgroundState handle the flag.
     */
    public final void handleOnStop(MethodCall call, Result result) {
        Logger.info("PKV2-I: [Android-Plugin] handleOnStop - 执行后台清理（后台状态已确认）");

        if (!checkInitialized(result)) {
            return;
        }

        try {
            // 🔥 预览模式特殊处理：停止预览，不隐藏视图
            int playMode = playerManager.getPlayMode();
            Logger.info("PKV2-I: [Android-Plugin] onStop调用 - 当前播放模式: " + playMode);

            // In local preview only the camera preview stops and the views keep their visibility;
            // handleOnResume restarts the preview for this mode.
            if (playMode == 8) {
                Logger.info("PKV2-I: [Android-Plugin] 🔥 预览模式后台处理 - 不隐藏视图，避免闪烁");

                // 预览模式：只停止预览
                ChannelManager channelManager = ChannelManager.getInstance();
                if (channelManager != null && channelManager.getRtcEngine() != null) {
                    channelManager.getRtcEngine().stopPreview();
                    Logger.info("PKV2-I: [Android-Plugin] 预览模式后台 - stopPreview已调用");
                }
                result.success(0);
                return;
            }

            // 后台操作：隐藏视频视图
            if (playerManager.getVideoView() != null) {
                // Each of the four views is set to GONE unless the keep-alive service reports that
                // it is running, in which case the view stays visible so background playback keeps
                // its surface. The service state is read again for each view.
                android.view.View rtcMainView = playerManager.getVideoView().getMainTextureView();
                android.view.View rtcSecondaryView = playerManager.getVideoView().getSubTextureView();
                if (rtcMainView != null) {
                    // 🔥 后台保活服务运行时不隐藏视图
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTC主视图可见");
                    } else {
                        rtcMainView.setVisibility(android.view.View.GONE);
                        Logger.info("PKV2-I: [Android-Plugin] 隐藏RTC主视图");
                    }
                }
                if (rtcSecondaryView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTC副视图可见");
                    } else {
                        rtcSecondaryView.setVisibility(android.view.View.GONE);
                        Logger.info("PKV2-I: [Android-Plugin] 隐藏RTC副视图");
                    }
                }

                android.view.View rtmpMainView = playerManager.getVideoView().getMainCloudVideoView();
                android.view.View rtmpSecondaryView = playerManager.getVideoView().getSubCloudVideoView();
                if (rtmpMainView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTMP主视图可见");
                    } else {
                        rtmpMainView.setVisibility(android.view.View.GONE);
                        Logger.info("PKV2-I: [Android-Plugin] 隐藏RTMP主视图");
                    }
                }
                if (rtmpSecondaryView != null) {
                    if (RtmpPlaybackService.isRunning()) {
                        Logger.info("PKV2-I: [Android-Plugin] 后台保活运行中，保持RTMP副视图可见");
                    } else {
                        rtmpSecondaryView.setVisibility(android.view.View.GONE);
                        Logger.info("PKV2-I: [Android-Plugin] 隐藏RTMP副视图");
                    }
                }
            }

            // 📝 后台操作：静音本地视频流（不销毁Engine）
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                // Only the local video stream is muted; local video stays enabled, which
                // handleOnResume undoes with muteLocalVideoStream(false).
                channelManager.getRtcEngine().muteLocalVideoStream(true);
                // 🔥 仅静音视频流，保留 video track
                Logger.info("PKV2-I: [Android-Plugin] 后台暂停 - 仅静音视频流,保留video track");
            }

            result.success(0);

        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] onStop异常: " + e.getMessage(), e);
            // Same rule as onResume: failures are reported as code 1 in a success reply.
            result.success(1);
        }
    }

    /**
     * 处理设置后台状态
     */
    public final void handleSetBackground(MethodCall call, Result result) {
        // Not gated; a missing flag is answered with code 2 and leaves the background state
        // unchanged.
        Boolean isBackground = call.argument("isBackground");
        if (isBackground != null) {
            setBackground(isBackground);
            Logger.info("PKV2-I: [Android-Plugin] setBackgroundState - 设置后台状态: " + isBackground);
            result.success(0);
            return;
        }
        Logger.warn("PKV2-W: [Android-Plugin] setBackgroundState - 参数 isBackground 为空");
        result.success(2);
    }

    /**
     * 处理暂停播放
     */
    public final void handlePausePlay(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [Android-Plugin] pausePlay调用开始");

        try {
            // PlayerManager's code is forwarded; exceptions become code 1 in a success reply.
            int errorCode = playerManager.pausePlay();
            Logger.info("PKV2-I: [Android-Plugin] pausePlay完成 - 结果: " + errorCode);
            result.success(errorCode);
        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] pausePlay异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 处理恢复播放
     */
    public final void handleResumePlay(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [Android-Plugin] resumePlay调用开始");

        try {
            // Counterpart of pausePlay with the same reply rules.
            int errorCode = playerManager.resumePlay();
            Logger.info("PKV2-I: [Android-Plugin] resumePlay完成 - 结果: " + errorCode);
            result.success(errorCode);
        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] resumePlay异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 检查RTMP播放器状态，异常时通知Flutter层
     */
    public final void checkRtmpPlayers() {
        // Player 1 is always checked and player 2 only in mode 5. Example: mode 4 with player 1
        // active needs nothing; mode 5 with player 1 active and player 2 inactive needs a restart.
        try {
            int playMode = playerManager.getPlayMode();
            Logger.info("PKV2-I: [Android-Plugin] 开始检查RTMP播放器状态 - playMode=" + playMode);

            // 检查rtmpPlayer是否活跃（主频道）
            boolean rtmpPlayerActive = playerManager.isRtmpPlayerActive(1);
            Logger.info("PKV2-I: [Android-Plugin] 主频道播放器(rtmp_player_1)状态: " + (rtmpPlayerActive ? "活跃" : "异常"));

            // 🔥 RTMP+RTMP 模式：also check 副频道
            boolean rtmpPlayerActive2 = false;
            // Outside mode 5, rtmpPlayerActive2 stays false, so any event sent reports
            // secondaryPlayerLost as true.
            if (playMode == 5) {
                rtmpPlayerActive2 = playerManager.isRtmpPlayerActive(2);
                Logger.info("PKV2-I: [Android-Plugin] 副频道播放器(rtmp_player_2)状态: " + (rtmpPlayerActive2 ? "活跃" : "异常"));
            }

            // needRestart is true when the main player is inactive, or in mode 5 when either
            // player is inactive.
            boolean needRestart = !rtmpPlayerActive || (playMode == 5 && !rtmpPlayerActive2);

            if (needRestart) {
                Logger.warn("PKV2-W: [Android-Plugin] ⚠️ 检测到播放器异常，通知Flutter层重新启动");
                Logger.warn("PKV2-W: [Android-Plugin]   - 主频道异常: " + !rtmpPlayerActive);
                if (playMode == 5) {
                    Logger.warn("PKV2-W: [Android-Plugin]   - 副频道异常: " + !rtmpPlayerActive2);
                }

                // 发送事件通知Flutter层重新启动播放器
                Map<String, Object> eventData = new HashMap<>();
                // Native code does not restart the players itself; it sends this event so Dart can
                // restart them.
                eventData.put("eventType", "player_state_lost");
                eventData.put("playMode", playMode);
                eventData.put("mainPlayerLost", !rtmpPlayerActive);
                eventData.put("secondaryPlayerLost", !rtmpPlayerActive2);
                eventData.put("timestamp", System.currentTimeMillis());

                try {
                    // The event is posted to the main looper because MethodChannel.invokeMethod
                    // must run on the platform thread.
                    new Handler(Looper.getMainLooper())
                        .post(() -> sendPlayerStateEvent(eventData));
                } catch (Exception e) {
                    Logger.error("PKV2-E: [Android-Plugin] 发送播放器状态事件失败: " + e.getMessage(), e);
                }
            } else {
                Logger.info("PKV2-I: [Android-Plugin] ✅ 所有RTMP播放器状态正常");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] 检查播放器状态失败: " + e.getMessage(), e);
        }
    }

    public final void handleStartPreview(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [Preview] Starting local camera preview");

        // Without a ChannelManager instance the reply is a NOT_INITIALIZED error, even though the
        // plugin itself is initialized.
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            int errorCode = channelManager.startLocalPreview();
            Logger.info("PKV2-I: [Preview] Local preview started with result: " + errorCode);
            result.success(errorCode);
        } else {
            Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
            result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
        }
    }

    public final void handleStopPreview(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [Preview] Stopping local camera preview");

        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager != null) {
            // Same null handling as startLocalPreview; ChannelManager's code is returned as it is.
            int errorCode = channelManager.stopLocalPreview();
            Logger.info("PKV2-I: [Preview] Local preview stopped with result: " + errorCode);
            result.success(errorCode);
        } else {
            Logger.error("PKV2-E: [Preview] ChannelManager not initialized");
            result.error("NOT_INITIALIZED", "ChannelManager not initialized", null);
        }
    }

    public final void handleEnableLocalVideo(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // enabled is required; the flag goes to the preview video setter on ChannelManager, and
        // its code is the reply.
        Boolean enabled = call.argument("enabled");
        if (enabled == null) {
            result.error("INVALID_PARAMS", "Video enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [Preview] Enabling local preview video: " + enabled);

        ChannelManager channelManager = ChannelManager.getInstance();
        // No null check on the ChannelManager here; a missing instance ends in onMethodCall's
        // PLUGIN_ERROR.
        int errorCode = channelManager.setPreviewVideoEnabled2(enabled);
        result.success(errorCode);
    }

    public final void handleEnableLocalAudio(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // Same shape as the preview video handler, but for preview audio.
        Boolean enabled = call.argument("enabled");
        if (enabled == null) {
            result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [Preview] Enabling local preview audio: " + enabled);

        ChannelManager channelManager = ChannelManager.getInstance();
        int errorCode = channelManager.setPreviewAudioEnabled2(enabled);
        result.success(errorCode);
    }

    public final void handleEnablePrivateAudio(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // enabled is required and goes to PrivateChatController's local audio setter, not to
        // ChannelManager.
        Boolean enabled = call.argument("enabled");
        if (enabled == null) {
            result.error("INVALID_PARAMS", "Audio enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Enabling private chat audio: " + enabled);

        PrivateChatController pcm = PrivateChatController.getInstance();
        int errorCode = pcm.setLocalAudioEnabled(enabled);
        result.success(errorCode);
    }

    public final void handleMuteRemoteAudio(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Integer uid = call.argument("uid");
        Boolean muted = call.argument("muted");

        // Both uid and muted are required; ChannelManager's code is returned.
        if (uid == null || muted == null) {
            result.error("INVALID_PARAMS", "UID and muted flag are required", null);
            return;
        }

        Logger.info("PKV2-I: [Plugin] Mute remote audio stream - UID: " + uid + ", Muted: " + muted);

        ChannelManager channelManager = ChannelManager.getInstance();
        int errorCode = channelManager.muteRemoteAudioStream2(uid, muted);

        Logger.info("PKV2-I: [Plugin] Mute remote audio stream result: " + errorCode);
        result.success(errorCode);
    }

    /**
     * Not gated on initialization, so audio can be silenced even after dispose. RTC remote audio
     * is muted first, then RTMP audio; an exception replies code 1.
     */
    public final void handleMuteAllAudio(MethodCall call, Result result) {
        Logger.info("PKV2-FIX: [Plugin] 🔇 立即静音所有音频（离开房间时防止声音残留）");

        // ✅ 静音所有RTC远程音频流
        try {
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                Logger.info("PKV2-FIX: [Plugin] 🔇 静音RTC频道");
                channelManager.muteAllRemoteAudioStreams2(true);
            }

            // ✅ 静音所有RTMP播放器
            if (playerManager != null) {
                Logger.info("PKV2-FIX: [Plugin] 🔇 静音RTMP播放器");
                playerManager.muteAllRtmpAudio(true);
            }

            Logger.info("PKV2-FIX: [Plugin] ✅ 立即静音完成");
            result.success(0);
        } catch (Exception e) {
            Logger.error("PKV2-E: [Plugin] 立即静音异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 处理设置音频播放路由
     * Android: 使用 RTC Engine 进行路由切换
     */
    public final void handleSetAudioRoute(MethodCall call, Result result) {
        // useSpeaker is required; the route changes only in private chat (mode 7) and only while
        // the main channel reports it has joined.
        if (!checkInitialized(result)) {
            return;
        }

        Boolean useSpeaker = call.argument("useSpeaker");
        if (useSpeaker == null) {
            result.error("INVALID_PARAMS", "useSpeaker is required", null);
            return;
        }

        Logger.info("PKV2-I: [Plugin] 设置音频路由 - useSpeaker: " + useSpeaker + " (" + (useSpeaker ? "扬声器" : "听筒") + ")");

        // ✅ 状态检查：防止在不安全状态下切换音频路由
        ChannelManager channelManager = ChannelManager.getInstance();
        // Without a ChannelManager or RTC engine the reply is code 3.
        if (channelManager != null && channelManager.getRtcEngine() != null) {
            try {
                // 🔍 检查1：当前是否在私聊模式
                Integer playMode = playerManager != null ? playerManager.getPlayMode() : null;
                // A missing PlayerManager makes playMode null, which counts as not private.
                boolean isPrivateMode = (playMode != null && playMode == 7);
                
                // 🔍 检查2：主频道是否已加入
                boolean isJoined = false;
                // Without a main channel, isJoined stays false and the switch is skipped below.
                if (channelManager.getMainChannel() != null) {
                    isJoined = channelManager.getMainChannel().isJoined();
                }

                // ⚠️ 严格检查：仅在私聊模式且已加入时允许切换
                if (!isPrivateMode) {
                    // Outside private chat, and before the main channel has joined, the request is
                    // answered with 0 and nothing changes, so Dart never sees an error for these
                    // cases.
                    Logger.warn("PKV2-W: [Plugin] ⚠️ 当前不在私聊模式(mode=" + playMode + ")，跳过音频路由切换");
                    result.success(0); // 静默成功
                    return;
                }

                if (!isJoined) {
                    Logger.warn("PKV2-W: [Plugin] ⚠️ 主频道未加入，跳过音频路由切换（避免-3错误）");
                    result.success(0); // 静默成功，避免-3错误
                    return;
                }

                // ✅ 状态检查通过，执行音频路由切换
                Logger.info("PKV2-I: [Plugin] ✅ 状态检查通过，执行音频路由切换");
                // The engine's return code is sent back unchanged; a non-zero value is logged
                // together with mode and join state.
                int errorCode = channelManager.getRtcEngine().setEnableSpeakerphone(useSpeaker);
                
                if (errorCode == 0) {
                    Logger.info("PKV2-I: [Plugin] ✅ 音频路由切换成功: " + (useSpeaker ? "扬声器" : "听筒"));
                } else {
                    Logger.error("PKV2-E: [Plugin] ❌ 音频路由切换失败，错误码: " + errorCode);
                    Logger.error("PKV2-E: [Plugin]   - 播放模式: " + playMode);
                    Logger.error("PKV2-E: [Plugin]   - 频道状态: " + (isJoined ? "已加入" : "未加入"));
                    Logger.error("PKV2-E: [Plugin]   - RTC Engine: " + (channelManager.getRtcEngine() != null ? "存在" : "null"));
                }
                result.success(errorCode);
            } catch (Exception e) {
                Logger.error("PKV2-E: [Plugin] 设置音频路由异常: " + e.getMessage(), e);
                // Exceptions while checking or switching become code 1 in a success reply.
                result.success(1);
            }
        } else {
            Logger.error("PKV2-E: [Plugin] ChannelManager或RtcEngine未初始化");
            result.success(3);
        }
    }

    public final void handleStartPrivateChat(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // The whole argument map is the private chat config and goes to startPrivateChat
        // unchanged.
        Map<String, Object> params = call.arguments();
        if (params == null) {
            result.error("INVALID_PARAMS", "Private chat parameters are required", null);
            return;
        }

        Logger.info("Starting private chat with params: " + params.toString());

        PrivateChatController pcm = PrivateChatController.getInstance();
        int errorCode = pcm.startPrivateChat(params);
        result.success(errorCode);
    }

    /**
     * Not gated on initialization; the reason defaults to "unknown" and is passed to
     * PlayerManager, fetched fresh from getInstance instead of the field.
     */
    public final void handleClearCooldown(MethodCall call, Result result) {
        // ✅ 清除冷却期保护
        String reason = call.argument("reason");
        if (reason == null) reason = "unknown";
        Logger.warn("PKV2-FIX: [Plugin] 清除冷却期保护 - 原因: " + reason);
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            pm.clearCooldown(reason);
        }
        result.success(0);
    }

    public final void handleSwitchPrivateVideoPosition(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("Switching private chat video position");

        // Toggles the video position and always replies 0.
        PrivateChatController pcm = PrivateChatController.getInstance();
        pcm.toggleVideoPosition();
        result.success(0);
    }

    public final void handleStopPrivateChat(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("Stopping private chat");

        // The stop request's code is the reply.
        PrivateChatController pcm = PrivateChatController.getInstance();
        int errorCode = pcm.requestStopPrivateChat();
        result.success(errorCode);
    }

    public final void handleSetAvatarInfo(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // The whole argument map is the avatar info passed to the controller.
        Map<String, Object> avatarInfo = call.arguments();
        if (avatarInfo == null) {
            result.error("INVALID_PARAMS", "Avatar info is required", null);
            return;
        }

        Logger.info("Setting private chat avatar info: " + avatarInfo.toString());

        PrivateChatController pcm = PrivateChatController.getInstance();
        pcm.setAvatarInfo(avatarInfo);
        result.success(0);
    }

    /**
     * 处理设置私聊视频参数
     */
    public final void handleSetVideoArgs(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Map<String, Object> args = call.arguments();
        if (args == null) {
            result.error("INVALID_PARAMS", "Video args is required", null);
            return;
        }

        Logger.info("PKV2-I: [Plugin] 设置私聊视频参数: " + args.toString());

        try {
            PrivateChatController pcm = PrivateChatController.getInstance();
            // A null controller is answered with MANAGER_NULL; exceptions become SET_ARGS_FAILED
            // with the message as details.
            if (pcm != null) {
                pcm.applyVideoArgs(args);
                Logger.info("PKV2-I: [Plugin] 私聊视频参数设置完成");
                result.success(0);
            } else {
                Logger.warn("PKV2-W: [Plugin] PrivateChatManager为null，无法设置视频参数");
                result.error("MANAGER_NULL", "PrivateChatManager is null", null);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Plugin] 设置私聊视频参数失败: " + e.getMessage());
            result.error("SET_ARGS_FAILED", "Failed to set private chat video args", e.getMessage());
        }
    }

    /**
     * 处理设置私聊视频可见性
     */
    public final void handleSetVideoVisible(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Boolean localVisible = call.argument("isLocalVisible");
        Boolean remoteVisible = call.argument("isRemoteVisible");

        // Both visibility flags are required; the reply is always 0 once they are applied.
        if (localVisible == null || remoteVisible == null) {
            result.error("INVALID_PARAMS", "Local and remote visibility flags are required", null);
            return;
        }

        Logger.info("Setting private chat video visible - local: " + localVisible + ", remote: " + remoteVisible);

        PrivateChatController pcm = PrivateChatController.getInstance();
        pcm.setVideoVisibility(localVisible, remoteVisible);
        result.success(0);
    }

    /**
     * 处理切换私聊前后置摄像头
     */
    public final void handleSwitchCamera(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Switching camera");

        PrivateChatController pcm = PrivateChatController.getInstance();
        // The camera toggle's code is the reply.
        int errorCode = pcm.toggleCamera();
        result.success(errorCode);
    }

    /**
     * 处理启用/禁用私聊视频
     */
    public final void handleEnablePrivateVideo(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        // enabled is required and forwarded to the controller's video setter.
        Boolean enabled = call.argument("enabled");
        if (enabled == null) {
            result.error("INVALID_PARAMS", "Video enabled flag is required", null);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] Enabling private chat video: " + enabled);

        PrivateChatController pcm = PrivateChatController.getInstance();
        int errorCode = pcm.setVideoEnabled(enabled);
        result.success(errorCode);
    }

    /**
     * Labels for the play mode numbers used across this class: 0 none, 1 and 2 single streams, 3
     * to 6 dual streams, 7 private chat, 8 local preview; any other value is "Unknown".
     */
    public final String describePlayMode(int playMode) {
        switch (playMode) {
            case 1:
                return "Single RTC";
            case 2:
                return "Single RTMP";
            case 3:
                return "RTC + RTC";
            case 4:
                return "RTC + RTMP";
            case 5:
                return "RTMP + RTMP";
            case 6:
                return "RTMP + RTC";
            case 7:
                return "Private Chat";
            case 8:
                return "Local Preview";
            case 0:
                return "None";
            default:
                return "Unknown";
        }
    }

    /**
     * 处理网络连接断开
     */
    public final void handleNetworkDisconnected(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.warn("🌐 [Android-Plugin] 收到网络断开通知，暂停RTMP播放器并保留最后一帧");

        // Success replies a map with success, pauseCount and timestamp, while a failure replies
        // the integer 1, so Dart must handle both shapes.
        try {
            // 暂停所有RTMP播放器，但保留最后一帧作为占位图
            int pauseCount = playerManager.pauseAllRtmpPlayers();

            Logger.info("🌐 [Android-Plugin] 网络断开处理完成，已暂停 " + pauseCount + " 个RTMP播放器");

            // 准备返回结果
            Map<String, Object> result_data = new HashMap<>();
            result_data.put("success", true);
            result_data.put("pauseCount", pauseCount);
            result_data.put("timestamp", System.currentTimeMillis());

            result.success(result_data);

        } catch (Exception e) {
            Logger.error("🌐 [Android-Plugin] 网络断开处理异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 处理网络恢复
     */
    public final void handleNetworkRestored(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("🌐 [Android-Plugin] 收到网络恢复通知，尝试恢复播放器");

        try {
            // 恢复所有RTMP播放器
            int resumeCount = playerManager.resumeAllRtmpPlayers();

            Logger.info("🌐 [Android-Plugin] 已恢复 " + resumeCount + " 个RTMP播放器");

            // ✅ RTC播放模式下恢复时也需要刷新远程视频
            int playMode = playerManager.getPlayMode();
            int rtcViewRefreshed = 0;
            // RTC remote video is refreshed only in modes 1, 3, 4 and 6, the modes whose
            // description includes RTC.
            if (playMode == 1
                    || playMode == 3
                    || playMode == 4
                    || playMode == 6) {
                Logger.info("🌐 [Android-Plugin] 当前是RTC模式(playMode=" + playMode + ")，刷新RTC远程视频");
                rtcViewRefreshed = playerManager.refreshRtcRemoteVideo();
                Logger.info("🌐 [Android-Plugin] 已刷新 " + rtcViewRefreshed + " 个RTC远程视频");
            }

            Logger.info("🌐 [Android-Plugin] 网络恢复处理完成，RTMP恢复: " + resumeCount + ", RTC刷新: " + rtcViewRefreshed);

            // 准备返回结果
            Map<String, Object> result_data = new HashMap<>();
            result_data.put("success", true);
            // resumeCount is the sum of both counters; for example 1 RTMP player resumed and 1 RTC
            // view refreshed in mode 4 gives 2.
            result_data.put("resumeCount", resumeCount + rtcViewRefreshed);
            result_data.put("rtmpResumeCount", resumeCount);
            result_data.put("rtcRefreshCount", rtcViewRefreshed);
            result_data.put("timestamp", System.currentTimeMillis());

            result.success(result_data);

        } catch (Exception e) {
            Logger.error("🌐 [Android-Plugin] 网络恢复处理异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 处理强制布局刷新请求
     */
    public final void handleForceLayoutRefresh(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.warn("🔧 [Android-Plugin] 收到强制刷新布局请求");

        try {
            // 1. 记录当前状态
            int currentPlayMode = playerManager.getPlayMode();
            // The PK test here is StreamMode's own, not isPkMode.
            boolean isPKMode = StreamMode.isDualStreamOfCode(currentPlayMode);

            Logger.warn("🔧 [Android-Plugin] 当前播放模式: " + currentPlayMode + ", 是否PK模式: " + isPKMode);

            // 2. 仅在非PK模式下强制刷新到全屏
            if (!isPKMode) {
                // Only single-stream or idle modes are forced to full screen; in a dual-stream
                // mode the layout is left alone, and Dart still gets the success map.
                playerManager.forceRefreshFullScreen(false);
                Logger.warn("🔧 [Android-Plugin] ✅ 已触发PlayerManager强制刷新布局到全屏");
            } else {
                Logger.warn("🔧 [Android-Plugin] 当前是PK模式，跳过强制刷新");
            }

            // 3. 准备返回结果
            Map<String, Object> result_data = new HashMap<>();
            result_data.put("success", true);
            result_data.put("currentPlayMode", currentPlayMode);
            result_data.put("isPKMode", isPKMode);
            result_data.put("timestamp", System.currentTimeMillis());

            result.success(result_data);

        } catch (Exception e) {
            Logger.error("🔧 [Android-Plugin] 强制刷新布局异常: " + e.getMessage(), e);
            result.success(1);
        }
    }

    /**
     * 处理清理PK布局缓存
     */
    public final void handleClearPkLayoutCache(MethodCall call, Result result) {
        if (!checkInitialized(result)) {
            return;
        }

        Logger.info("PKV2-FIX: [Native Plugin] 收到清理PK布局缓存请求");

        try {
            // Failures are logged and answered with code 1.
            playerManager.clearPkLayoutCache();
            Logger.info("PKV2-FIX: [Native Plugin] ✅ PK布局缓存清理成功");
            result.success(0);
        } catch (Exception e) {
            Logger.error("PKV2-E: [Native Plugin] 清理PK布局缓存失败", e);
            result.success(1);
        }
    }

    /**
     * 验证PK布局是否正确应用
     * 仅在PK模式下调用
     */
    public final void verifyPkLayout() {
        try {
            // Returns quietly without a video view or layout container, so this method never
            // touches the reply.
            if (playerManager.getVideoView() == null) {
                Logger.warn("PKV2-W: [Android-Plugin] 无VideoView，跳过布局验证");
                return;
            }

            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container =
                playerManager.getVideoView().getLayoutContainer();
            if (container == null) {
                Logger.warn("PKV2-W: [Android-Plugin] 无LayoutContainer，跳过布局验证");
                return;
            }

            // 延迟验证，让布局稳定下来
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // Runs 200 ms later on the main thread with the container captured now; errors
                // from the repair are only logged.
                try {
                    container.verifyAndFixLayout();
                    Logger.info("PKV2-I: [Android-Plugin] ✅ PK布局验证和修复完成");
                } catch (Exception e) {
                    Logger.error("PKV2-E: [Android-Plugin] PK布局修复异常: " + e.getMessage(), e);
                }
            }, 200); // 200ms后验证

        } catch (Exception e) {
            Logger.error("PKV2-E: [Android-Plugin] 验证PK布局异常: " + e.getMessage(), e);
        }
    }

    /**
     * 发送播放器状态事件到Flutter
     */
    public final void sendPlayerStateEvent(Map<String, Object> eventData) {
        // Called on the main looper by checkRtmpPlayers; the Dart method name is
        // "onPlayerStateEvent".
        channel.invokeMethod("onPlayerStateEvent", eventData);
        Logger.info("PKV2-I: [Android-Plugin] 已发送播放器状态丢失事件");
    }

    /**
     * 判断是否为PK模式
     */
    public final boolean isPkMode(int playMode) {
        // PK means the four dual-stream modes 3 to 6; private chat (7) and preview (8) are not PK.
        return playMode == 3
                || playMode == 4
                || playMode == 5
                || playMode == 6;
    }

    // 布局更新后检查播放模式，并发送视图绑定事件
    public final void checkLayoutAfterSwitch(Boolean usePKLayout, Handler handler) {
        // Runs on the main looper after a successful updateVideoLayout and decides which mode the
        // view-binding event reports.
        int playMode = playerManager.getPlayMode();

        // 房间切换期间playMode=0是预期行为，不触发兜底保护
        boolean isRoomSwitching = playerManager.isRoomSwitching();

        // During a room switch a mode of 0 is expected and is reported as it is.
        if (isRoomSwitching && playMode == 0) {
            Logger.warn("PKV2-LAYOUT: 🔄 房间切换中，playMode=0 是正确的，跳过PK布局保护");
            // 使用原始playMode（0）绑定视图
            sendViewBinding(playMode, playerManager);
            return;
        }

        // 如果检测到PK布局调用但播放模式仍为单流模式,延迟重新检测
        if (usePKLayout && !isPkMode(playMode)) {
            // A PK layout with a non-PK mode is not bound yet; recheckPlayMode runs once after 100
            // ms on the same main-looper Handler.
            Logger.warn("PKV2-LAYOUT: 🔧 检测到PK布局调用但播放模式仍为单流模式: " + playMode + "，延迟100ms后重新检查");
            handler.postDelayed(() -> recheckPlayMode(usePKLayout), 100);
            return;
        }

        // 🛡️ 兜底保护：防止PK布局被错误地重置为0
        if (playMode == 0 && usePKLayout && !isRoomSwitching) {
            Logger.warn("🛡️ PKV2-LAYOUT: PK布局保护 - 检测到播放模式为0但使用PK布局，强制使用PK模式: " + 5);
            playMode = 5;
        }

        sendViewBinding(playMode, playerManager);
    }

    /**
     * Reads the current container through the static getCurrentInstance, not through the given
     * manager. Example: a 1080x1920 container in mode 4 reports 540x1920, in mode 1 it reports
     * 1080x1920, and without a container the fixed 1080x2296 is used. x and y are always 0.0.
     */
    public final void sendViewBinding(int playMode, PlayerManager playerManager) {
        Map<String, Object> viewInfo = new HashMap<>();

        // 获取容器信息
        com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container =
            com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer.getCurrentInstance();

        if (container != null && isPkMode(playMode)) {
            // PK模式：容器一半宽度
            int width = container.getWidth();
            int height = container.getHeight();
            viewInfo.put("width", width / 2);  // 单个视频区域宽度
            viewInfo.put("height", height);
            viewInfo.put("x", 0.0);
            viewInfo.put("y", 0.0);
            Logger.info("PKV2-LAYOUT: 🎯 PK模式容器信息 - 单个视频区域: " + (width / 2) + "x" + height + " (容器总尺寸: " + width + "x" + height + ")");
        } else if (container != null) {
            // 单播模式：容器全宽
            int width = container.getWidth();
            int height = container.getHeight();
            viewInfo.put("width", width);
            viewInfo.put("height", height);
            viewInfo.put("x", 0.0);
            viewInfo.put("y", 0.0);
            Logger.info("PKV2-LAYOUT: 🎯 单播模式容器信息: " + width + "x" + height);
        } else {
            // 默认值（当容器未初始化时）
            viewInfo.put("width", 1080);
            viewInfo.put("height", 2296);
            viewInfo.put("x", 0.0);
            viewInfo.put("y", 0.0);
            Logger.warn("PKV2-LAYOUT: ⚠️ 无法获取容器实例，使用默认全屏尺寸");
        }

        String viewType;
        // Modes 1 and 2 bind "main" and modes 3 to 6 bind "both"; every other mode, including 0, 7
        // and 8, is sent as "unknown".
        switch (playMode) {
            case 1:
            case 2:
                viewType = "main";
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                viewType = "both";
                break;
            default:
                viewType = "unknown";
                break;
        }

        Logger.info("PKV2-I: [FlutterPlayerKitV2Plugin] 🎯 布局更新完成，发送视图绑定事件 - playMode: " + playMode + ", viewType: " + viewType);

        // 通过EventManager发送事件
        EventManager eventManager = EventManager.getInstance();
        // The event goes out only while an EventManager instance exists.
        if (eventManager != null) {
            eventManager.notifyViewBindingComplete(playMode, viewType, viewInfo);
        }
    }

    /**
     * Native层设置后台/前台状态
     */
    public static void setBackground(boolean bg) {
        // Plain volatile write used by setBackgroundFlag, handleOnResume and handleSetBackground;
        // it does not check whether the value actually changes.
        inBackground = bg;
        Logger.info("PKV2-I: [Android-Plugin] 🔄 应用后台状态变更: " + (bg ? "后台" : "前台"));
    }

    /**
     * 处理启用后台保活服务
     */
    public final void handleEnableBackground(Result result) {
        // Not gated on initialization; without a context the reply is code 1 and no service
        // starts.
        if (appContext != null) {
            RtmpPlaybackService.start(appContext);
            Logger.info("PKV2-I: [Android-Plugin] RTMP后台保活服务已启动 ✅");
            result.success(0);
            return;
        }
        Logger.warn("PKV2-W: [Android-Plugin] Context为空，无法启动后台保活服务");
        result.success(1);
    }

    /**
     * 处理停止后台保活服务
     */
    public final void handleDisableBackground(Result result) {
        // Same rules as enabling; handleOnStop asks RtmpPlaybackService.isRunning to decide
        // whether views stay visible.
        if (appContext != null) {
            RtmpPlaybackService.stop(appContext);
            Logger.info("PKV2-I: [Android-Plugin] RTMP后台保活服务已停止 ✅");
            result.success(0);
            return;
        }
        Logger.warn("PKV2-W: [Android-Plugin] Context为空，无法停止后台保活服务");
        result.success(1);
    }
}
