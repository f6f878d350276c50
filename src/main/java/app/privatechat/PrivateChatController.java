package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import logging.Logger;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 私聊控制器
 * 负责管理私聊相关的状态和操作
 */
public class PrivateChatController {

    /**
     * 视频画布设置状态
     */
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }

    public static PrivateChatController instance;
    public static volatile long frameTimestamp;
    // 视频画布清理标志
    public static volatile boolean canvasCleanupFlag;

    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    public PlayerLayoutContainer layoutContainer;

    // 基本状态
    public boolean privateChatActive = false;
    public boolean videoPositionRight = false;
    public long lastActionTime = 0L;

    // 视频画布设置状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long canvasSetupTime = 0L;
    public volatile int canvasSetupAttempts = 0;

    // 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";

    public boolean audioMuted = false;

    // 布局相关
    public int smallWidth = 0;
    public int smallHeight = 0;
    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int rightViewTop = 0;
    public int layoutOffset = 0;
    public int layoutRetries = 0;
    public int layoutStage = 0;

    public int frameCounter = 0;
    public int uidSeed = 0;
    public String channelName2 = "";
    public String token = "";
    public int localUid = 0;
    public int targetUid = 0;
    public int encoderWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;
    public String callType = "";
    public volatile boolean joining = false;

    // 等待小窗口首帧标志：有视频后再显示小窗口
    public volatile boolean waitingForSmallWindowFirstFrame = false;

    // 远程用户加入标志
    public volatile boolean remoteUserJoined = false;

    public volatile boolean delayedShowPending = false;
    public Handler mainHandler = null;
    public Runnable pendingRunnable = null;

    public volatile boolean isRunning = false;

    public long lastShowTimeMillis = 0L;

    public volatile boolean remoteVideoMuted = false;
    public boolean frontCamera = true;
    public boolean localCameraEnabled = true;
    public boolean remoteCameraOn = true;
    public boolean cameraEnabled = true;
    public boolean featureEnabled = true;
    public volatile boolean isSwapping = false;
    public volatile boolean fromPreviewMode = false;
    public int layoutVersion = 0;
    public int retryCount = 0;

    // 视频视图绑定防重标志
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);
    // 渲染设置标志
    public final AtomicBoolean canvasSet = new AtomicBoolean(false);

    public static synchronized PrivateChatController getInstance() {
        if (instance == null) {
            instance = new PrivateChatController();
        }
        return instance;
    }

    public static long getFrameTimestamp() {
        return frameTimestamp;
    }

    public static boolean isCanvasCleanupFlagSet() {
        return canvasCleanupFlag;
    }

    public static void resetCanvasCleanupFlag() {
        canvasCleanupFlag = false;
        Logger.debug("PKV2-FIX: [PrivateChat] \ud83d\udd04 \u89c6\u9891\u753b\u5e03\u6e05\u7406\u6807\u5fd7\u5df2\u91cd\u7f6e");
    }

    public static AtomicBoolean getCanvasSetFlag(PrivateChatController controller) {
        return controller.canvasSet;
    }

    public static AtomicBoolean getBindingGuardFlag(PrivateChatController controller) {
        return controller.bindingGuard;
    }

    public static boolean isPrivateChatActive(PrivateChatController controller) {
        return controller.privateChatActive;
    }

    public static void callCleanupVideoCanvas(PrivateChatController controller) {
        controller.cleanupVideoCanvas();
    }

    public static void callBindSlotView(PrivateChatController controller, VideoViewSlot slot, View view) {
        controller.bindSlotView(slot, view);
    }

    public static void callShowRemoteView(PrivateChatController controller) {
        controller.showRemoteView();
    }

    public static void callApplyVideoViewState(PrivateChatController controller, VideoViewManager videoViewManager, boolean flag) {
        controller.applyVideoViewState(videoViewManager, flag);
    }

    public static void callSetupVideoCanvasSafely(PrivateChatController controller, VideoViewManager videoViewManager, int uid) {
        controller.setupVideoCanvasSafely(videoViewManager, uid);
    }

    public static void callRebuildLocalVideoCanvas(PrivateChatController controller, VideoViewManager videoViewManager, int uid) {
        controller.rebuildLocalVideoCanvas(videoViewManager, uid);
    }

    public static void callOnTextureViewCreated(PrivateChatController controller, TextureView view) {
        controller.onTextureViewCreated(view);
    }

    public static void callOnTextureViewUpdated(PrivateChatController controller, TextureView view, boolean flag) {
        controller.onTextureViewUpdated(view, flag);
    }

    public static void callBindVideoViews(PrivateChatController controller, VideoViewManager videoViewManager) {
        controller.bindVideoViews(videoViewManager);
    }

    public static void callReleaseVideoViews(PrivateChatController controller, VideoViewManager videoViewManager) {
        controller.releaseVideoViews(videoViewManager);
    }

    public void ensureUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ensureSmallWindowVisible();
        } else {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u68c0\u6d4b\u5230\u975eUI\u7ebf\u7a0b\uff0c\u5207\u6362\u5230UI\u7ebf\u7a0b\u6267\u884c");
            new Handler(Looper.getMainLooper()).post(() -> runEnsureSmallWindowVisible());
        }
    }

    /**
     * 延迟执行视频切换（避免并发冲突）
     */
    public final void switchVideoPositionDelayed() {
        try {
            clearPreviewMode();

            manageCamera();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                switchVideoViews();
            }, 500);

            updateVideoLayout();

            Logger.info("\u2705 \u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210");

        } catch (Exception e) {
            Logger.exception("\u274c \u5207\u6362\u89c6\u9891\u4f4d\u7f6e\u5931\u8d25\uff08\u5ef6\u8fdf\u6267\u884c\uff09", e);
        } finally {
            isSwapping = false;
        }
    }

    /**
     * 切换本地和远程视图的左右位置
     */
    public void toggleVideoPosition() {
        if (!privateChatActive) {
            Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u9891\u4f4d\u7f6e");
            return;
        }

        Logger.info("\ud83d\udd04 \u5207\u6362\u89c6\u9891\u4f4d\u7f6e: " + (videoPositionRight ? "\u53f3->\u5de6" : "\u5de6->\u53f3"));

        isSwapping = true;
        videoPositionRight = !videoPositionRight;

        PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
        if (layout != null) {
            layout.setVideoPositionRight(videoPositionRight);
        }

        // 检测双方摄像头状态（用于决定切换策略）
        ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        boolean localCameraOn = channelMgr != null ? channelMgr.isLocalCameraOn() : true;
        boolean remoteCameraOn = this.remoteCameraOn;
        boolean bothCamerasOff = !localCameraOn && !remoteCameraOn;

        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u6444\u50cf\u5934\u72b6\u6001 - \u672c\u5730:" + localCameraOn
                + ", \u8fdc\u7a0b:" + remoteCameraOn + ", \u53cc\u5173:" + bothCamerasOff);

        new Handler(Looper.getMainLooper()).post(() -> performVideoPositionSwitch(bothCamerasOff, layout));
    }

    /**
     * 确保小窗口可见
     */
    public final void ensureSmallWindowVisible() {
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u8df3\u8fc7\u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u901a\u8fc7\u56de\u8c03\u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1");
        try {
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u623f\u95f4\u5185\u63a5\u901a\u573a\u666f\uff0c\u5f3a\u5236\u786e\u4fddCanvas\u8bbe\u7f6e\u6267\u884c");
            ensureLayoutContainer();

            PlayerManager engineKit = PlayerManager.getInstance();
            if (engineKit != null && engineKit.getVideoView() != null) {
                // 等待首帧时只设置画布，不显示小窗
                if (waitingForSmallWindowFirstFrame) {
                    Logger.info("PKV2-I: [PrivateChat] \u23f3 \u7b49\u5f85\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7\u5df2\u8bbe\u7f6e\uff0c\u53ea\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\uff0c\u4e0d\u663e\u793a\u5c0f\u7a97");
                    setupVideoCanvas();
                    return;
                }

                PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
                if (layout != null) {
                    View rightContainer = layout.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查容器是否已有尺寸（布局完成）
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        if (width > 0 && height > 0) {
                            rightContainer.setVisibility(View.VISIBLE);
                            rightContainer.setAlpha(1.0f);
                            Logger.info("PKV2-I: [PrivateChat] \u2705 \u5c0f\u7a97\u53e3\u5bb9\u5668\u5e03\u5c40\u5df2\u5b8c\u6210\uff0c\u786e\u4fdd\u5b8c\u5168\u53ef\u89c1");
                        } else {
                            Logger.debug("PKV2-D: [PrivateChat] \u5c0f\u7a97\u53e3\u5bb9\u5668\u5e03\u5c40\u672a\u5b8c\u6210\uff0c\u7b49\u5f85OnGlobalLayoutListener\u8bbe\u7f6e\u53ef\u89c1\u6027");
                        }
                    }
                }

                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    android.view.View smallView = videoViewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                    if (smallView != null) {
                        smallView.setVisibility(View.VISIBLE);
                        smallView.setZ(10f);
                        Logger.info("PKV2-I: [PrivateChat] \u2705 \u5c0f\u7a97\u53e3TextureView\u5df2\u8bbe\u7f6e\u4e3a\u53ef\u89c1");

                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 VideoView\u5c31\u7eea\uff0c\u786e\u4fddCanvas\u8bbe\u7f6e\u6267\u884c");
                        setupVideoCanvas();
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97\u53e3TextureView\u4e3a\u7a7a");
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 TextureView\u4e3a\u7a7a\uff0c\u5ef6\u8fdf\u91cd\u8bd5Canvas\u8bbe\u7f6e");
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                            retryCanvasSetupForEmptyTextureView();
                        }, 200);
                    }
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f VideoViewManager\u4e3a\u7a7a");
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 VideoViewManager\u4e3a\u7a7a\uff0c\u5ef6\u8fdf\u91cd\u8bd5Canvas\u8bbe\u7f6e");
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        retryCanvasSetupForMissingManager();
                    }, 200);
                }

                ensureLayoutContainer();
            } else {
                Logger.warn("PKV2-W: [PrivateChat] VideoView\u672a\u521b\u5efa\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u5c0f\u7a97\u53e3");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1\u65f6\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 根据双方摄像头状态执行位置切换
     */
    public final void performVideoPositionSwitch(boolean bothCamerasOff, PlayerLayoutContainer layout) {
        try {
            prepareVideoSwitch();
            if (bothCamerasOff) {
                // 双方关闭摄像头：先隐藏小窗口，再切换
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u53cc\u65b9\u90fd\u5173\u95ed\u6444\u50cf\u5934\uff0c\u6267\u884c\u65e0\u95ea\u70c1\u5207\u6362\u6d41\u7a0b");

                manageCamera();
                if (layout != null) {
                    layout.setSmallWindowContainerVisible(false, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finishFlickerFreeSwitch();
                }, 50);
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                switchVideoPositionDelayed();
            }, 100);
        } catch (Exception e) {
            Logger.exception("\u274c \u5207\u6362\u89c6\u9891\u4f4d\u7f6e\u5931\u8d25", e);
            isSwapping = false;
        }
    }

    /**
     * 更新头像显示
     */
    public final void updateAvatarDisplay() {
        try {
            Logger.info("PKV2-I: \ud83d\udc64 \u66f4\u65b0\u5934\u50cf\u663e\u793a - \u81ea\u5df1: " + selfName + "(" + selfAvatarUrl
                    + "), \u5bf9\u65b9: " + targetName + "(" + targetAvatarUrl + ")");
            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
            PlayerLayoutContainer container = currentInstance == null ? layoutContainer : currentInstance;
            if (container == null) {
                Logger.warn("PKV2-W: PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u5934\u50cf\u663e\u793a");
                return;
            }
            if (videoPositionRight) {
                container.updateAvatars(selfName, selfAvatarUrl, targetName, targetAvatarUrl,
                        leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight);
                Logger.info("PKV2-I: \ud83d\udc64 \u53f3\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u81ea\u5df1(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u5bf9\u65b9(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            } else {
                container.updateAvatars(targetName, targetAvatarUrl, selfName, selfAvatarUrl,
                        leftHeadWidth, leftHeadHeight, rightHeadWidth, rightHeadHeight);
                Logger.info("PKV2-I: \ud83d\udc64 \u5de6\u4fa7\u6a21\u5f0f\uff1a\u5de6\u4fa7=\u5bf9\u65b9(" + leftHeadWidth + "x" + leftHeadHeight
                        + "px)\uff0c\u53f3\u4fa7=\u81ea\u5df1(" + rightHeadWidth + "x" + rightHeadHeight + "px)");
            }
            Logger.info("PKV2-I: \ud83d\udc64 \u5934\u50cf\u663e\u793a\u66f4\u65b0\u5b8c\u6210 - \u5df2\u9884\u521d\u59cb\u5316\u5934\u50cf\u89c6\u56fe");
        } catch (Exception e) {
            Logger.error("PKV2-E: \u274c \u66f4\u65b0\u5934\u50cf\u663e\u793a\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * 强制清理状态（由外部调用）；私聊启动中时保留 targetUid
     */
    public void forceClearState() {
        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd25 \u5f3a\u5236\u6e05\u7406\u72b6\u6001\uff08\u7531\u5916\u90e8\u8c03\u7528\uff09");
        remoteUserJoined = false;
        if (targetUid > 0 && !remoteUserJoined && channelName2 != null && !channelName2.isEmpty()) {
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid
                    + "\uff08\u4fdd\u7559\uff0c\u79c1\u804a\u542f\u52a8\u4e2d\uff09");
        } else {
            targetUid = 0;
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: 0\uff08\u5df2\u6e05\u7406\uff09");
        }
        canvasState = CanvasState.NOT_SET;
        canvasSetupTime = 0L;
        canvasSetupAttempts = 0;
        Logger.info("PKV2-FIX: [PrivateChat] \u2705 \u5f3a\u5236\u6e05\u7406\u5b8c\u6210");
        Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
        Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);
    }

    /**
     * 双方摄像头关闭时的无闪烁切换收尾
     */
    public final void finishFlickerFreeSwitch() {
        try {
            updateVideoLayout();
            Logger.info("\u2705 \u65e0\u95ea\u70c1\u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210\uff08\u53cc\u65b9\u6444\u50cf\u5934\u5173\u95ed\uff09");
        } finally {
            isSwapping = false;
        }
    }

    /**
     * 按前后置摄像头设置编码器镜像
     */
    public final void updateEncoderMirrorMode() {
        ChannelManager manager = channelManager;
        if (manager != null && manager.getRtcEngine() != null) {
            try {
                VideoEncoderConfiguration.MIRROR_MODE_TYPE type = frontCamera
                        ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
                        : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
                VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                        new VideoEncoderConfiguration.VideoDimensions(encoderWidth, videoHeight),
                        VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate), 0,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, type);
                int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(configuration);
                String mirrorText = type == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED ? "DISABLED"
                        : "ENABLED";
                Logger.info("[PrivateChat] \ud83d\udd04 \u7f16\u7801\u5668\u955c\u50cf\u8bbe\u7f6e: \u6444\u50cf\u5934="
                        + (frontCamera ? "\u524d\u7f6e" : "\u540e\u7f6e") + ", \u7f16\u7801\u5668=" + mirrorText
                        + " (\u5bf9\u65b9\u770b\u975e\u955c\u50cf) - \u7ed3\u679c: " + result);
                return;
            } catch (Exception e) {
                Logger.error("[PrivateChat] \u274c \u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\u5f02\u5e38: " + e.getMessage());
                return;
            }
        }
        Logger.warn("[PrivateChat] \u26a0\ufe0f \u65e0\u6cd5\u8bbe\u7f6e\u7f16\u7801\u5668\u955c\u50cf\uff1aChannelManager\u6216RtcEngine\u4e3a\u7a7a");
    }

    /**
     * 错误码转可读描述
     */
    public final String getErrorDescription(int code) {
        switch (code) {
            case -134:
                return "\u6444\u50cf\u5934\u542f\u52a8\u5931\u8d25";
            case -117:
                return "\u9891\u9053\u8fde\u63a5\u5931\u8d25";
            case -120:
                return "\u9891\u9053\u8fde\u63a5\u88ab\u4e2d\u65ad";
            case -119:
                return "\u9891\u9053\u8fde\u63a5\u8d85\u65f6";
            case -1204:
                return "\u505c\u6b62\u6444\u50cf\u5934\u5931\u8d25";
            case -1203:
                return "\u542f\u52a8\u6444\u50cf\u5934\u5931\u8d25";
            case -1202:
                return "\u521d\u59cb\u5316\u6444\u50cf\u5934\u5931\u8d25";
            case -1201:
                return "\u6253\u5f00\u6444\u50cf\u5934\u5931\u8d25";
            case -1011:
                return "\u505c\u6b62\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1010:
                return "\u542f\u52a8\u97f3\u9891\u64ad\u653e\u5931\u8d25";
            case -1009:
                return "\u505c\u6b62\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1008:
                return "\u542f\u52a8\u97f3\u9891\u5f55\u5236\u5931\u8d25";
            case -1007:
                return "\u505c\u6b62\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1006:
                return "\u542f\u52a8\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1005:
                return "\u521d\u59cb\u5316\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1004:
                return "\u6253\u5f00\u97f3\u9891\u8bbe\u5907\u5931\u8d25";
            case -1003:
                return "\u8bbe\u7f6e\u9891\u9053Profile\u5931\u8d25";
            case -1002:
                return "\u8bbe\u7f6eApp ID\u5931\u8d25";
            case -1001:
                return "\u52a0\u8f7d\u52a8\u6001\u5e93\u5931\u8d25";
            case -114:
                return "\u62d2\u7edd\u8bbf\u95ee\u9891\u9053";
            case -113:
                return "\u67e5\u627e\u9891\u9053\u5931\u8d25";
            case -112:
                return "\u7f51\u7edc\u8fde\u63a5\u4e22\u5931";
            case -111:
                return "\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad";
            case -110:
                return "\u65e0\u6548\u7684Token";
            case -109:
                return "Token\u5df2\u8fc7\u671f";
            case -103:
                return "\u65e0\u6548\u7684Token";
            case -102:
                return "\u65e0\u6548\u7684\u9891\u9053\u540d";
            case -101:
                return "\u65e0\u6548\u7684App ID";
            case -7:
                return "SDK\u672a\u521d\u59cb\u5316";
            case -6:
                return "SDK\u7f13\u51b2\u533a\u8fc7\u5c0f";
            case -5:
                return "SDK\u62d2\u7edd";
            case -4:
                return "SDK\u4e0d\u652f\u6301";
            case -3:
                return "SDK\u672a\u51c6\u5907\u597d";
            case -2:
                return "\u65e0\u6548\u53c2\u6570";
            case -1:
                return "\u4e00\u822c\u9519\u8bef";
            case 0:
                return "\u6210\u529f";
            default:
                return "\u672a\u77e5\u9519\u8bef\u7801: " + code;
        }
    }

}
