/*
 * Runs a one-to-one video call on an RTC engine and decides which of two TextureViews, the large
 * main view or the small floating view, shows the local camera and which shows the remote target.
 * A lazily created controller keeps call state in public fields: videoPositionRight picks the
 * layout, canvasState tracks binding progress, and remoteUserJoined and remoteCameraOn follow
 * engine callbacks for targetUid. startPrivateChat parses parameters, joins the channel and
 * reaches setupCanvas; remote callbacks then bind the remote stream, and first-frame events or
 * timeouts reveal the small window. Steps that find a Surface or layout not ready retry through
 * listeners or main-looper delays, and stopPrivateChat resets state for the next call.
 */
package app.privatechat;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import logging.Logger;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.concurrent.atomic.AtomicBoolean;
import app.player.VideoView;
import app.plugin.FlutterPlayerPlugin;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import model.ChannelInfo;
import model.ChannelInfo.ChannelRole;

/**
 * 私聊控制器
 * 负责管理私聊相关的状态和操作
 */
public class PrivateChatController {

    /**
     * 视频画布设置状态
     */
    public enum CanvasState {
        /**
         * Progress of view binding. setupCanvas() sets SETTING on entry, SET_LOCAL_ONLY once the
         * local stream is placed while the remote user is still missing, and SET_COMPLETE once
         * both are placed. checkCanvasSetup treats SET_COMPLETE less than 5000 ms old as done and
         * re-runs setup otherwise. forceClearState and stopPrivateChat put it back to NOT_SET.
         */
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
    }

    /**
     * Filled lazily by getInstance(). The field is public and not final, so other code can read it
     * directly or replace it. The static call* helpers below take the controller as an argument
     * instead of reading this field.
     */
    public static PrivateChatController instance;
    /**
     * Written by stopPrivateChat with the wall-clock time, in milliseconds, at which a chat ended.
     * It is only read through getFrameTimestamp().
     */
    public static volatile long frameTimestamp;
    // 视频画布清理标志
    public static volatile boolean canvasCleanupFlag;

    /**
     * Set by setManagers, or filled from ChannelManager.getInstance() in startPrivateChat and
     * toggleCamera. Many methods fall back to getInstance() when this is null, while others such
     * as setupCanvas() just log and return, so a null manager turns those methods into no-ops.
     */
    public ChannelManager channelManager;
    /**
     * Target for the onPrivateChatStateChanged and onPrivateChatPositionSwitched events.
     * setManagers also registers the firstFrame listener on it. The audio and video notifications
     * use EventManager.getInstance() directly, not this field.
     */
    public EventManager eventDispatcher;
    /**
     * Cached container reference. setAvatarInfo, clearPrivateChatUi and swapAvatarAndText check
     * this field, while most other methods ask PlayerLayoutContainer.getCurrentInstance() each
     * time, so the two can point at different containers.
     */
    public PlayerLayoutContainer layoutContainer;

    // 基本状态
    public boolean privateChatActive = false;
    /**
     * false means local video goes to the small window and remote video to the main view; true
     * swaps them. toggleVideoPosition flips it, while showRemoteVideo, rebindVideoCanvas and
     * stopPrivateChat force it back to false.
     */
    public boolean videoPositionRight = false;
    /**
     * Start time in ms, set by startPrivateChat or by applyVideoArgs when that activates the chat.
     * stopPrivateChat refuses to stop when there is no channel name and fewer than 2000 ms have
     * passed since this value; a value of 0 disables that check.
     */
    public long lastActionTime = 0L;

    // 视频画布设置状态
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    /**
     * Time in ms of the last canvas state change. checkCanvasSetup subtracts it from now to decide
     * whether a SET_COMPLETE state is still fresh.
     */
    public volatile long canvasSetupTime = 0L;
    /**
     * Counts setup runs started by checkCanvasSetup. Once it passes 5, checkCanvasSetup stops
     * calling setupCanvas(); only forceClearState and stopPrivateChat reset it to 0.
     */
    public volatile int canvasSetupAttempts = 0;

    // 用户信息
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = "";

    /**
     * Set when avatar info arrives while the cached layoutContainer is null. setLayoutContainer
     * consumes and clears it, applying the info only in play mode 7 or 8 or while a chat is
     * active.
     */
    public boolean pendingAvatarInfo = false;   // 是否有待处理的头像信息

    // 布局相关
    public int smallWidth = 0;
    /**
     * Small-window and avatar sizes, held in pixels after dpToPx. applyLayoutParams(Map) scales
     * the right avatar to 70% of the dp value it receives, setAvatarInfo does not, and
     * resetPendingInfo and clearPendingState zero all of them.
     */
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
    /**
     * Filled from the "channelId" key, so a map without that key leaves it null. A non-empty value
     * lets stopPrivateChat skip its 2000 ms guard and makes forceClearState keep targetUid.
     */
    public String channelName = "";
    public String token = "";
    /**
     * Local uid sent to joinMainChannel; parseCallParams reads "uid", then "selfUid", and uses 0
     * when both are missing.
     */
    public int localUid = 0;
    /**
     * The only remote uid this controller reacts to. Audio and video state callbacks and
     * onRemoteUserJoined ignore other uids, and 0 means no target, which skips remote canvas work
     * everywhere.
     */
    public int targetUid = 0;
    /**
     * Encoder settings default to 1280x720 at 15 fps. The frame rate is turned into the enum name
     * "FRAME_RATE_FPS_" + frameRate, so 15 gives FRAME_RATE_FPS_15, and a rate with no such
     * constant makes valueOf throw IllegalArgumentException.
     */
    public int encoderWidth = 1280;
    public int videoHeight = 720;
    public int frameRate = 15;
    /**
     * Only the exact value "CALL_TYPE_VIDEO" routes default audio to the speakerphone in
     * startPrivateChat; an empty or any other value selects the earpiece.
     */
    public String callType = "";
    /**
     * Guards rejoinChannel against overlapping rejoin attempts. It is set before the 100 ms
     * delayed rejoinTargetChannel and cleared there or on an exception.
     */
    public volatile boolean joining = false;

    // 等待小窗口首帧标志：有视频后再显示小窗口
    public volatile boolean waitingForSmallWindowFirstFrame = false;

    // 远程用户加入标志
    public volatile boolean remoteUserJoined = false;

    /**
     * True while a 500 ms fallback to show the small window is queued from handleFirstFrameEvent.
     * It stops a second main-channel first frame from queueing another one.
     */
    public volatile boolean delayedShowPending = false;
    /**
     * Handler holding the queued fallback, kept so cancelDelayedShow can remove the same runnable.
     */
    public Handler mainHandler = null;
    /**
     * The queued fallback runnable. performPendingAction can also run it directly.
     */
    public Runnable pendingRunnable = null;

    /**
     * Re-entry guard for showSmallWindow(). The finally block clears it on every exit, so it is
     * only true while a call is in progress.
     */
    public volatile boolean isRunning = false;

    /**
     * Time of the last showSmallWindow() pass. A re-entrant call within 100 ms of it is skipped
     * unless the sub slot alpha is below 0.1.
     */
    public long lastShowTimeMillis = 0L;

    /**
     * Used by requestStopPrivateChat as the marker that a stop is already running, so a second
     * request returns 0 without stopping again.
     */
    public volatile boolean remoteVideoMuted = false;
    /**
     * Tracks which camera is active. It changes only after switchCamera() returns 0, and it picks
     * the encoder mirror mode.
     */
    public boolean frontCamera = true;
    /**
     * Stored by setMirrorMode. applyMirrorMode enables encoder mirroring only when frontCamera is
     * true and this is false.
     */
    public boolean isMirror = true;
    /**
     * Whether the remote target's video is decoding. It is set false on REMOTE_VIDEO_STATE_STOPPED
     * and true on DECODING; when false, remote binding methods bind an empty canvas and hide the
     * view.
     */
    public boolean remoteCameraOn = true;
    /**
     * Last value passed to setVideoEnabled, returned by isCameraEnabled. The camera state used for
     * binding comes from ChannelManager.isVideoEnabled() instead.
     */
    public boolean cameraEnabled = true;
    public boolean featureEnabled = true;
    /**
     * Set by toggleVideoPosition and cleared when the switch finishes or fails. While it is true,
     * the remote-camera-off paths skip their avatar and visibility updates.
     */
    public volatile boolean isSwapping = false;
    /**
     * Set when a chat starts while the player is in play mode 8. It makes showRemoteVideo clear
     * the local stream from the main view and move it to the small window before binding the
     * remote stream.
     */
    public volatile boolean fromPreviewMode = false;
    public int layoutVersion = 0;
    public int retryCount = 0;

    // 视频视图绑定防重标志
    public final AtomicBoolean bindingGuard = new AtomicBoolean(false);
    // 渲染设置标志
    public final AtomicBoolean canvasSet = new AtomicBoolean(false);

    public int nicam = 0;
    public int nicamType = 0;

    /**
     * Distance of the small window from the container's right edge. For example, a 1080 px
     * container, a 546 px window and a value of 60 give an X position of 1080 - 546 - 60 = 474.
     */
    public int rightViewPos = 0;          // 右侧view的位置 (px)
    /**
     * Changed only when onRemoteAudioStateChanged sees an actual transition, so repeated states do
     * not send repeated Flutter events.
     */
    public boolean remoteAudioEnabled = true; // 远程麦克风状态
    public final AtomicBoolean operationInProgress = new AtomicBoolean(false);
    public String userName = "";

    public int stateCode = 0;
    public int extraLayoutParam = 0;

    public static volatile boolean globalActive;
    public long startTime = 0L;
    public int remoteUid = 0;
    public volatile boolean released = false;

    public FlutterPlayerPlugin plugin;
    public int expectedMicState = 0;
    public int legacyMicState = 0;

    public int positionX = 0;

    public int counter = 0;

    public int hostUserId = 0;

    public String channelId = "";
    public int hostUid = 0;
    public int videoResolution = 720;
    public volatile boolean closing = false;
    public final AtomicBoolean canvasSetupPending = new AtomicBoolean(false);

    public int channelUid = 0;
    /** 远程用户视频是否已开启 */
    public volatile boolean remoteVideoStarted = false;
    /** 本地预览状态 */
    public volatile boolean localPreviewActive = false;

    public int localLeft = 0;

    /**
     * Synchronized lazy creation returns one shared controller. Nothing here stops other code from
     * constructing more instances through the implicit public constructor.
     */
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

    /**
     * Clears the static flag that clearAllCanvases sets after it has emptied both canvases.
     */
    public static void resetCanvasCleanupFlag() {
        canvasCleanupFlag = false;
        Logger.debug("PKV2-FIX: [PrivateChat] \ud83d\udd04 \u89c6\u9891\u753b\u5e03\u6e05\u7406\u6807\u5fd7\u5df2\u91cd\u7f6e");
    }

    /**
     * The static accessors and call* helpers below let anonymous listener classes reach this
     * controller's fields and methods through an explicit controller argument.
     */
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
        controller.clearAllCanvases();
    }

    public static void callRestoreSlotAlpha(PrivateChatController controller, VideoViewSlot slot, View view) {
        controller.restoreSlotAlpha(slot, view);
    }

    /**
     * Binds the remote stream for the stored targetUid according to videoPositionRight.
     */
    public static void callShowRemoteView(PrivateChatController controller) {
        controller.setupRemoteVideoCanvas(controller.targetUid);
    }

    /**
     * Despite its name, this runs setupLocalVideoCanvas, which binds or empties the local canvas
     * on the main view.
     */
    public static void callApplyVideoViewState(PrivateChatController controller, VideoViewManager videoViewManager, boolean isUserCameraOn) {
        controller.setupLocalVideoCanvas(videoViewManager, isUserCameraOn);
    }

    /**
     * Runs the main-view remote binding, which moves itself onto the main thread when called from
     * elsewhere.
     */
    public static void callSetupVideoCanvasSafely(PrivateChatController controller, VideoViewManager videoViewManager, int uid) {
        controller.setupRemoteVideoToMainViewInternal(videoViewManager, uid);
    }

    public static void callSetupRemoteVideoToSmallView(PrivateChatController controller, VideoViewManager videoViewManager, int uid) {
        controller.setupRemoteVideoToSmallView(videoViewManager, uid);
    }

    public static void callOnTextureViewCreated(PrivateChatController controller, TextureView view) {
        controller.setupTextureCanvas(view);
    }

    public static void callOnTextureViewUpdated(PrivateChatController controller, TextureView view, boolean isRefresh) {
        controller.setupCanvasOnSurface(view, isRefresh);
    }

    public static void callBindVideoViews(PrivateChatController controller, VideoViewManager videoViewManager) {
        controller.setupCanvas(videoViewManager);
    }

    public static void callSwitchConnectedViews(PrivateChatController controller, VideoViewManager videoViewManager) {
        controller.switchConnectedViews(videoViewManager);
    }

    /**
     * Runs ensureSmallWindowVisible immediately on the main thread; from any other thread it is
     * posted, so it runs after this call returns.
     */
    public void ensureUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ensureSmallWindowVisible();
        } else {
            Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u68c0\u6d4b\u5230\u975eUI\u7ebf\u7a0b\uff0c\u5207\u6362\u5230UI\u7ebf\u7a0b\u6267\u884c");
            new Handler(Looper.getMainLooper()).post(() -> ensureSmallWindowVisible());
        }
    }

    /**
     * 延迟执行视频切换（避免并发冲突）
     */
    public final void switchVideoPositionDelayed() {
        // Runs about 100 ms after toggleVideoPosition. It clears the preview flag, empties both
        // canvases and hides both views, and then waits another 500 ms before rebinding through
        // setupCanvasWhenSurfaceReady, so the rebind lands roughly 600 ms after the toggle.
        try {
            clearPreviewMode();

            clearAllVideoCanvases();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The wait gives the hidden views a chance to settle before both Surfaces are
                // checked and bound again.
                setupCanvasWhenSurfaceReady();
            }, 500);

            // UI is refreshed now, before the delayed rebind, and only while the chat is active.
            refreshUiIfNeeded();

            Logger.info("\u2705 \u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210");

        } catch (Exception e) {
            Logger.exception("\u274c \u5207\u6362\u89c6\u9891\u4f4d\u7f6e\u5931\u8d25\uff08\u5ef6\u8fdf\u6267\u884c\uff09", e);
        } finally {
            // isSwapping is cleared here, before the delayed rebind has run, so remote-camera-off
            // UI updates are allowed again during that 500 ms gap.
            isSwapping = false;
        }
    }

    /**
     * 切换本地和远程视图的左右位置
     */
    public void toggleVideoPosition() {
        // Position changes only make sense during an active chat, so nothing happens otherwise.
        if (!privateChatActive) {
            Logger.warn("\u26a0\ufe0f \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u65e0\u6cd5\u5207\u6362\u89c6\u9891\u4f4d\u7f6e");
            return;
        }

        Logger.info("\ud83d\udd04 \u5207\u6362\u89c6\u9891\u4f4d\u7f6e: " + (videoPositionRight ? "\u53f3->\u5de6" : "\u5de6->\u53f3"));

        // Set before the flip so that remote-off paths reached during the switch skip their own UI
        // updates.
        isSwapping = true;
        videoPositionRight = !videoPositionRight;

        // The container is captured now and handed to the posted task, so the switch works on this
        // instance even if the current instance changes in between.
        PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
        if (layout != null) {
            layout.setVideoPositionRight(videoPositionRight);
        }

        // 检测双方摄像头状态（用于决定切换策略）
        ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        // With no ChannelManager at all, the local camera counts as on.
        boolean localCameraOn = channelMgr != null ? channelMgr.isVideoEnabled() : true;
        boolean remoteCameraOn = this.remoteCameraOn;
        // Only when neither side has video can the switch be done without rebinding any canvas.
        boolean bothCamerasOff = !localCameraOn && !remoteCameraOn;

        Logger.info("PKV2-I: [PrivateChat] \ud83c\udfa5 \u6444\u50cf\u5934\u72b6\u6001 - \u672c\u5730:" + localCameraOn
                + ", \u8fdc\u7a0b:" + remoteCameraOn + ", \u53cc\u5173:" + bothCamerasOff);

        // Always posted, even when already on the main thread, so the switch runs after this call
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> performVideoPositionSwitch(bothCamerasOff, layout));
    }

    /**
     * 确保小窗口可见
     */
    public final void ensureSmallWindowVisible() {
        // Only acts during an active chat. It may make the small window visible, and in every path
        // it also tries to get the canvas bound, retrying after 200 ms when the view manager or
        // the small view is missing.
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] \u79c1\u804a\u672a\u6fc0\u6d3b\uff0c\u8df3\u8fc7\u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1");
            return;
        }
        Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u901a\u8fc7\u56de\u8c03\u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1");
        try {
            Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 \u623f\u95f4\u5185\u63a5\u901a\u573a\u666f\uff0c\u5f3a\u5236\u786e\u4fddCanvas\u8bbe\u7f6e\u6267\u884c");
            // Picks up the current container if none is cached; a cached but outdated reference is
            // kept.
            ensureLayoutContainer();

            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null && playerManager.getVideoView() != null) {
                // 等待首帧时只设置画布，不显示小窗
                if (waitingForSmallWindowFirstFrame) {
                    Logger.info("PKV2-I: [PrivateChat] \u23f3 \u7b49\u5f85\u9996\u5e27\u4e8b\u4ef6\u6807\u5fd7\u5df2\u8bbe\u7f6e\uff0c\u53ea\u8bbe\u7f6e\u89c6\u9891\u753b\u5e03\uff0c\u4e0d\u663e\u793a\u5c0f\u7a97");
                    // While waiting for the first small-window frame, only canvas binding is
                    // checked and the window is left hidden; the first-frame handler or a timeout
                    // will show it.
                    checkCanvasSetup();
                    return;
                }

                PlayerLayoutContainer layout = PlayerLayoutContainer.getCurrentInstance();
                if (layout != null) {
                    View rightContainer = layout.getRightVideoContainer();
                    if (rightContainer != null) {
                        // 检查容器是否已有尺寸（布局完成）
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        // A width or height of 0 means layout has not run; forcing visibility then
                        // is left to the global layout listener set up in showSmallWindow().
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
                    // The private-chat small view is raised to Z 10 so it draws above siblings
                    // with lower elevation.
                    android.view.View smallView = videoViewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                    if (smallView != null) {
                        smallView.setVisibility(View.VISIBLE);
                        smallView.setZ(10f);
                        Logger.info("PKV2-I: [PrivateChat] \u2705 \u5c0f\u7a97\u53e3TextureView\u5df2\u8bbe\u7f6e\u4e3a\u53ef\u89c1");

                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 VideoView\u5c31\u7eea\uff0c\u786e\u4fddCanvas\u8bbe\u7f6e\u6267\u884c");
                        checkCanvasSetup();
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f \u5c0f\u7a97\u53e3TextureView\u4e3a\u7a7a");
                        Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 TextureView\u4e3a\u7a7a\uff0c\u5ef6\u8fdf\u91cd\u8bd5Canvas\u8bbe\u7f6e");
                        // The small view can be missing during creation, so the canvas check is
                        // retried once after 200 ms, and retryCanvasCheck re-checks that the chat
                        // is still active.
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                            retryCanvasCheck();
                        }, 200);
                    }
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f VideoViewManager\u4e3a\u7a7a");
                    Logger.info("PKV2-FIX: [PrivateChat] \ud83d\udd27 VideoViewManager\u4e3a\u7a7a\uff0c\u5ef6\u8fdf\u91cd\u8bd5Canvas\u8bbe\u7f6e");
                    // With no VideoViewManager, a full setupCanvas() is retried once after 200 ms,
                    // again only if the chat is still active.
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        retryCanvasSetup();
                    }, 200);
                }

                // Repeated after the work above in case a container became current meanwhile.
                ensureLayoutContainer();
            } else {
                Logger.warn("PKV2-W: [PrivateChat] VideoView\u672a\u521b\u5efa\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u5c0f\u7a97\u53e3");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] \u786e\u4fdd\u5c0f\u7a97\u53e3\u53ef\u89c1\u65f6\u5f02\u5e38: " + e.getMessage());
        }
    }

    /** 确保持有布局容器引用 */
    public final void ensureLayoutContainer() {
        // Only fills a missing reference; it never replaces an existing one.
        if (layoutContainer == null) {
            layoutContainer = PlayerLayoutContainer.getCurrentInstance();
        }
    }

    /** 清除预览模式标志 */
    public final void clearPreviewMode() {
        fromPreviewMode = false;
    }

    /**
     * 根据双方摄像头状态执行位置切换
     */
    public final void performVideoPositionSwitch(boolean bothCamerasOff, PlayerLayoutContainer layout) {
        try {
            // Flutter is told about the new position before any view work starts.
            notifyPositionSwitched();
            if (bothCamerasOff) {
                // 双方关闭摄像头：先隐藏小窗口，再切换
                Logger.info("PKV2-I: [PrivateChat] \ud83d\udd25 \u53cc\u65b9\u90fd\u5173\u95ed\u6444\u50cf\u5934\uff0c\u6267\u884c\u65e0\u95ea\u70c1\u5207\u6362\u6d41\u7a0b");

                // With both cameras off, the canvases are emptied and the small container hidden,
                // so no stale frame flashes while positions change; finishFlickerFreeSwitch
                // completes the switch 50 ms later.
                clearAllVideoCanvases();
                if (layout != null) {
                    layout.setSmallWindowContainerVisible(false, false);
                }

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    finishFlickerFreeSwitch();
                }, 50);
                return;
            }

            // With at least one camera on, the full rebind is queued 100 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                switchVideoPositionDelayed();
            }, 100);
        } catch (Exception e) {
            Logger.exception("\u274c \u5207\u6362\u89c6\u9891\u4f4d\u7f6e\u5931\u8d25", e);
            // On an exception no delayed task will clear the swap flag, so it is cleared here.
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
            // The current container instance wins; the cached field is only a fallback when there
            // is none.
            PlayerLayoutContainer container = currentInstance == null ? layoutContainer : currentInstance;
            if (container == null) {
                Logger.warn("PKV2-W: PlayerLayoutContainer\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u66f4\u65b0\u5934\u50cf\u663e\u793a");
                return;
            }
            // In right mode the left slot shows self and the right slot shows the target; in left
            // mode the names and URLs swap. The size arguments are not swapped: the left sizes
            // always go to the left slot.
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
        // The flag is cleared first, so the check below depends only on targetUid being positive
        // and channelName being non-empty.
        remoteUserJoined = false;
        // Keeps a target set by startPrivateChat just before this call. For example, targetUid 123
        // with channel "room1" is kept, while targetUid 123 with an empty channel is reset to 0.
        if (targetUid > 0 && !remoteUserJoined && channelName != null && !channelName.isEmpty()) {
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid
                    + "\uff08\u4fdd\u7559\uff0c\u79c1\u804a\u542f\u52a8\u4e2d\uff09");
        } else {
            targetUid = 0;
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: 0\uff08\u5df2\u6e05\u7406\uff09");
        }
        // Canvas tracking is reset, so the next checkCanvasSetup run will try a fresh setup with a
        // zero retry count.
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
            // Runs 50 ms after the both-cameras-off branch, once the new position is set, to
            // redraw avatars and visibility.
            refreshUiIfNeeded();
            Logger.info("\u2705 \u65e0\u95ea\u70c1\u89c6\u9891\u4f4d\u7f6e\u5207\u6362\u5b8c\u6210\uff08\u53cc\u65b9\u6444\u50cf\u5934\u5173\u95ed\uff09");
        } finally {
            // The finally block clears the swap flag even when the UI refresh throws.
            isSwapping = false;
        }
    }

    /**
     * 按前后置摄像头设置编码器镜像
     */
    public final void updateEncoderMirrorMode() {
        // Rebuilds the whole encoder configuration after a camera switch. Unlike applyMirrorMode
        // it looks only at frontCamera: front enables encoder mirroring and rear disables it,
        // whatever isMirror holds.
        ChannelManager manager = channelManager;
        if (manager != null && manager.getRtcEngine() != null) {
            try {
                VideoEncoderConfiguration.MIRROR_MODE_TYPE type = frontCamera
                        ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED
                        : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
                // A bitrate of 0 is passed here, while setupPrivateChatVideo passes
                // STANDARD_BITRATE; the orientation is fixed to portrait in both.
                VideoEncoderConfiguration configuration = new VideoEncoderConfiguration(
                        new VideoEncoderConfiguration.VideoDimensions(encoderWidth, videoHeight),
                        VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate), 0,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, type);
                // The result code is only logged, so a failed configuration does not change any
                // field.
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
        // Maps known negative RTC codes, and 0, to fixed text for logging. Any other code falls to
        // the default, which appends the number to a fixed prefix, for example -42 gives the
        // prefix followed by "-42".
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

    public final void refreshUiIfNeeded() {
        // Only an active chat refreshes UI, so calls during teardown are ignored.
        if (this.privateChatActive) {
            refreshUiAfterSwitch();
        }
    }

    /**
     * 刷新视频可见性UI（私聊场景专用）
     */
    public void refreshVideoVisibilityUi() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始更新UI以反映当前视频状态");

        try {
            // Local camera counts as on when no ChannelManager exists.
            boolean localCameraOn = true; // 默认开启
            ChannelManager preview = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (preview != null) {
                localCameraOn = preview.isVideoEnabled();
            }

            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + localCameraOn);
            Logger.info("PKV2-I: [PrivateChat] 当前视频位置: " + (this.videoPositionRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                final boolean configLocal = localCameraOn;
                // 在视频状态更新之前先更新头像信息
                if (this.selfName != null || this.selfAvatarUrl != null || this.targetName != null || this.targetAvatarUrl != null) {
                    Logger.info("PKV2-I: [PrivateChat] 🔧 交换位置后，确保头像信息已设置");
                    // The name and URL fields start as empty strings, not null, so this branch
                    // runs unless all four were set to null. It redraws avatars and then queues a
                    // second visibility pass 100 ms later.
                    updateAvatarDisplay();

                    // 添加延迟执行，确保头像更新完成后再更新视频状态
                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                        // configLocal is fixed when the task is queued, while remoteCameraOn is
                        // read when it runs 100 ms later.
                        applyDelayedUi(container, configLocal);
                    }, 100); // 延迟100ms，确保头像显示完成
                }

                // Visibility is also applied immediately, so it is set twice: once now and once by
                // the delayed task.
                container.setVideoVisibility(localCameraOn, this.remoteCameraOn);
                if (this.videoPositionRight) {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 右侧模式 - 本地(右侧): " + localCameraOn + ", 远程(左侧): " + this.remoteCameraOn);
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔄 左侧模式 - 本地(左侧): " + localCameraOn + ", 远程(右侧): " + this.remoteCameraOn);
                }
                Logger.info("PKV2-I: [PrivateChat] ✅ 视频可见性已更新 - 本地: " + localCameraOn + ", 远程: " + this.remoteCameraOn);
            } else {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ UI状态更新完成");
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 更新UI状态失败: " + e.getMessage());
        }
    }

    /**
     * 获取预览实例
     *
     * @return 单聊预览管理器
     */
    public ChannelManager getPreview() {
        // Returns the field only, with no getInstance() fallback, so it can be null.
        return this.channelManager;
    }

    /**
     * 延迟更新UI（确保头像显示完成后执行）
     */
    public final void applyDelayedUi(PlayerLayoutContainer container, boolean configLocal) {
        if (container != null) {
            Logger.info("PKV2-I: [PrivateChat] 🔧 延迟更新UI状态，确保头像显示正确");
            // Reads remoteCameraOn when the delayed task runs, not when it was queued.
            container.setVideoVisibility(configLocal, this.remoteCameraOn);
        }
    }

    /**
     * 刷新UI状态（切换位置后使用，保护本地视频可见性）
     * <p>
     * 💡 用途: 在交换视频位置后调用
     * </p>
     */
    public final void refreshUiAfterSwitch() {
        Logger.info("PKV2-I: [PrivateChat] 🔄 切换后更新UI状态（保护本地视频可见性）");

        try {
            // The local camera state is only logged here; unlike refreshVideoVisibilityUi, this
            // method does not push visibility to the container.
            boolean localPreviewOn = true; // 默认开启
            ChannelManager preview = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (preview != null) {
                localPreviewOn = preview.isVideoEnabled();
            }
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + localPreviewOn);
            Logger.info("PKV2-I: [PrivateChat] 当前视频位置: " + (this.videoPositionRight ? "右侧(大窗口)" : "左侧(小窗口)"));
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ PlayerLayoutContainer为空，无法更新视频可见性");
                return;
            }
            // 交换位置后更新头像显示
            if (this.selfName != null || this.selfAvatarUrl != null || this.targetName != null || this.targetAvatarUrl != null) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 切换后更新头像显示");
                updateAvatarDisplay();
            }

            // 远程摄像头关闭时，只更新远程视频位置的UI，本地预览保持不变
            if (!this.remoteCameraOn) {
                Logger.info("PKV2-I: [PrivateChat] 🎨 远程摄像头关闭 → 只更新远程视频位置的UI");
                // With the remote camera off, only the local TextureView is forced visible;
                // ensureTextureViewVisible skips even that when the local camera is off.
                VideoViewManager vm = VideoViewManager.getInstance();
                if (vm != null) {
                    ensureTextureViewVisible(vm);
                }
            }
            Logger.info("PKV2-I: [PrivateChat] ✅ 切换后UI状态更新完成 - 本地: " + localPreviewOn + ", 远程: " + this.remoteCameraOn);
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 切换后更新UI状态失败: " + e.getMessage());
        }
    }

    /**
     * Safely get integer value from Map with default fallback
     */
    public final int optInt(Map<String, Object> params, String key, int defaultValue) {
        // Any Number is accepted and truncated, so 2.9 gives 2, while a String such as "5" or a
        // missing key gives the default. A null map throws NullPointerException.
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        return defaultValue;
    }

    /**
     * Safely get string value from Map with default fallback
     */
    public final String optString(Map<String, Object> params, String key, String defaultValue) {
        // Only an actual String is returned; numbers or null values give the default.
        Object val = params.get(key);
        if (val instanceof String) {
            return (String) val;
        }
        return defaultValue;
    }

    /**
     * Any Number is widened or narrowed to double, so an Integer 182 gives 182.0; non-numbers give
     * the default.
     */
    public final double optDouble(Map<String, Object> params, String key, double defaultValue) {
        Object val = params.get(key);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        }
        return defaultValue;
    }

    public final void onRightContainerRelayout(View container, VideoViewSlot subSlot) {
        container.requestLayout();
        Logger.info("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新");
        // Runs in a post after the sub slot was re-parented, so the alpha check sees the new
        // parent and its visibility.
        restoreSlotAlpha(subSlot, container);
    }

    /**
     * 验证副槽位容器位置
     * <p>
     * 确保副槽位容器在右侧容器中，不在则重新添加
     * </p>
     */
    public final void verifySecondaryContainer(PlayerLayoutContainer layoutContainer) {
        try {
            // Makes sure the sub slot's container is a direct child of the right video container,
            // re-parenting it if not. Every missing piece makes it log and return without changes.
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，跳过副槽位验证");
                return;
            }

            // 获取副槽位
            VideoViewSlot subSlot = videoViewManager.getValidSubSlot();
            if (subSlot == null) {
                Logger.warn("PKV2-W: [PrivateChat] 副槽位为空，跳过验证");
                return;
            }

            // 获取副槽位容器
            View subContainer = subSlot.getContainer();
            if (subContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 副槽位容器为空，跳过验证");
                return;
            }

            // 获取右侧容器
            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
            if (rightContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 右侧容器为空，跳过验证");
                return;
            }

            // 验证副槽位容器是否在正确的父容器（右侧容器）
            ViewParent parent = subContainer.getParent();
            if (parent == rightContainer) {
                Logger.info("PKV2-I: [PrivateChat] ✅ 验证通过：副槽位容器已在右侧容器中");
                restoreSlotAlpha(subSlot, rightContainer);
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 验证失败：副槽位容器不在右侧容器中，父容器: "
                        + (parent != null ? parent.getClass().getSimpleName() : "null"));
                // 尝试修复：重新添加到右侧容器
                Logger.warn("PKV2-W: [PrivateChat] 🔧 开始修复：将副槽位容器添加到右侧容器");
                // A View can have only one parent, and addView on a child that still has one
                // throws IllegalStateException, so it is removed from the old parent first.
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(subContainer);
                    Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                }
                rightContainer.addView(subContainer, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                // Relayout and the alpha restore are posted so they run after the new child has
                // been attached.
                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                // 强制刷新布局
                rightContainer.post(() -> onRightContainerRelayout(rightContainer, subSlot));
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 验证副槽位容器位置异常: " + e.getMessage());
        }
    }

    /**
     * 应用延迟的Canvas设置
     * <p>
     * 在Surface准备好后执行Canvas设置
     * </p>
     */
    public final void applyCanvasDelayed(VideoViewManager videoViewManager) {
        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 执行延迟的视频Canvas设置");
        // Runs on the main thread after both Surfaces reported ready, and binds both streams
        // through setupCanvas(vvm).
        setupCanvas(videoViewManager);
    }

    /**
     * 等待Surface准备好后再设置Canvas
     * <p>
     * 1. 同时监听主窗口和小窗口的Surface准备状态
     * 2. 两个Surface都准备好后，再设置Canvas
     * 3. 未准备好时每300ms检查一次，最多3次，超时后强制设置Canvas
     * </p>
     */
    public final void waitForSurfaces(VideoViewManager videoViewManager, TextureView mainTextureView, TextureView smallTextureView) {
        // Counts ready Surfaces out of two. Each view adds 1 either at once, when already
        // available, or from its availability callback, and reaching 2 fires the binding.
        AtomicInteger surfaceReadyCount = new AtomicInteger(0);
        // One-shot latch shared by the listener path, the timer path and cancellation, so binding
        // runs at most once per call of this method.
        AtomicBoolean surfaceReady = new AtomicBoolean(false);
        
        // 定义回调
        Runnable onAllSurfacesReady = () -> onAllSurfacesReady(surfaceReady, surfaceReadyCount, videoViewManager);
        // setSurfaceTextureListener replaces any listener the view already had, so an earlier
        // waiter on the same view stops receiving callbacks.
        if (!mainTextureView.isAvailable()) {
            mainTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊已结束时忽略Surface回调
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略主窗口Surface回调");
                        // The listener is dropped when the chat has ended, so a Surface that
                        // appears later does not bind video into a finished call.
                        mainTextureView.setSurfaceTextureListener(null);  // 清理监听器
                        return;
                    }
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 主窗口Surface回调触发，当前准备数: " + (surfaceReadyCount.get() + 1) + "/2");
                    // 移除监听器，避免重复回调
                    mainTextureView.setSurfaceTextureListener(null);
                    // 递增计数
                    if (surfaceReadyCount.incrementAndGet() >= 2) {
                        // The listener removes itself before counting, so a recreated Surface
                        // cannot count the same view twice.
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllSurfacesReady.run();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else {
            // 已经可用
            surfaceReadyCount.incrementAndGet();
        }

        // 检查并设置小窗口Surface监听器
        if (!smallTextureView.isAvailable()) {
            smallTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // 私聊已结束时忽略Surface回调
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略小窗口Surface回调");
                        smallTextureView.setSurfaceTextureListener(null);  // 清理监听器
                        return;
                    }
                    Logger.info("PKV2-DIAG: [PrivateChat] ✅ 小窗口Surface已准备好 (" + width + "x" + height + ")");
                    Logger.info("PKV2-DIAG: [PrivateChat] 📊 小窗口Surface回调触发，当前准备数: " + (surfaceReadyCount.get() + 1) + "/2");
                    // 移除监听器，避免重复回调
                    smallTextureView.setSurfaceTextureListener(null);
                    // 递增计数
                    if (surfaceReadyCount.incrementAndGet() >= 2) {
                        Logger.info("PKV2-DIAG: [PrivateChat] 🎯 所有Surface已就绪，触发Canvas设置");
                        onAllSurfacesReady.run();
                    }
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        } else {
            // 已经可用
            surfaceReadyCount.incrementAndGet();
        }

        // 如果两个Surface都已经准备好，直接触发回调
        if (surfaceReadyCount.get() >= 2) {
            // Both Surfaces were already available, so binding goes straight to the latch and a
            // posted setup.
            onAllSurfacesReady.run();
        } else {
            // 超时机制，防止Surface一直未准备好时Canvas永远不被设置
            AtomicInteger retryCount = new AtomicInteger(0);
            // A one-element array lets the runnable re-post itself, since an anonymous class
            // cannot otherwise refer to its own variable here.
            Runnable[] checkSurfaceReady = new Runnable[1];
            checkSurfaceReady[0] = new Runnable() {
                @Override
                public void run() {
                    // 每次重试前检查私聊状态
                    if (!isPrivateChatActive(PrivateChatController.this)) {
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，取消Surface等待");
                        // Ending the chat claims the latch and removes both listeners, so neither
                        // path binds later. If binding had already run, the listeners are left as
                        // they are.
                        if (surfaceReady.compareAndSet(false, true)) {
                            // 停止监听和重试
                            mainTextureView.setSurfaceTextureListener(null);
                            smallTextureView.setSurfaceTextureListener(null);
                        }
                        return;
                    }
                    // Checks run at about 300, 600 and 900 ms. Counts 1 and 2 re-post when still
                    // short of two Surfaces; count 3 forces binding.
                    int count = retryCount.incrementAndGet();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface等待检查 (" + count + "/3) - 准备数: " + surfaceReadyCount.get() + "/2");
                    // When listeners already fired binding, the latch is taken and this check does
                    // nothing and stops re-posting.
                    if (surfaceReadyCount.get() >= 2) {
                        // Surface已准备好，触发回调
                        if (surfaceReady.compareAndSet(false, true)) {
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface已准备好（第" + count + "次检查）");
                            // The timer path calls setupCanvas(vvm) directly rather than posting
                            // through applyCanvasDelayed, because this runnable already runs on
                            // the main looper.
                            callBindVideoViews(PrivateChatController.this, videoViewManager);
                        }
                    } else if (count < 3) {
                        // 继续等待，最多3次
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ Surface未准备好，300ms后重试");
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(checkSurfaceReady[0], 300);
                    } else {
                        // 超时后强制执行Canvas设置，不再跳过
                        if (surfaceReady.compareAndSet(false, true)) {
                            // Binding is forced after the third check even with unavailable
                            // Surfaces, and both listeners are removed first so a late Surface
                            // cannot bind a second time.
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ Surface等待超时（900ms），强制设置Canvas");
                            Logger.warn("PKV2-FIX: [PrivateChat] 📊 最终准备数: " + surfaceReadyCount.get() + "/2");
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 主Surface=" + (mainTextureView.isAvailable() ? "可用" : "不可用") + ", 小Surface=" + (smallTextureView.isAvailable() ? "可用" : "不可用"));
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 视频推流可能无法正常启动，对方可能看不到我方画面！");
                            // 停止Surface监听，避免后续回调冲突
                            mainTextureView.setSurfaceTextureListener(null);
                            smallTextureView.setSurfaceTextureListener(null);
                            // 超时后必须执行Canvas设置，否则永远不会推流
                            callBindVideoViews(PrivateChatController.this, videoViewManager);
                        }
                    }
                }
            };
            // 使用延迟重试机制（避免无限循环）
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(checkSurfaceReady[0], 300);
        }
    }

    /**
     * 所有Surface准备好后的回调
     * <p>
     * 将Canvas设置投递到主线程执行
     * </p>
     */
    public final void onAllSurfacesReady(AtomicBoolean surfaceReady, AtomicInteger surfaceReadyCount, VideoViewManager videoViewManager) {
        // 使用原子操作确保只执行一次
        if (surfaceReady.compareAndSet(false, true)) {
            // Reached from a Surface callback; the latch ensures only the first caller proceeds.
            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 所有Surface已准备好（回调触发），开始设置Canvas");
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 准备完成数量: " + surfaceReadyCount.get() + "/2");

            // Binding is posted, so it runs after the Surface callback has returned.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> applyCanvasDelayed(videoViewManager));
        }
    }

    /**
     * 通知Flutter层音频状态变化
     *
     * @param uid     用户UID
     * @param started true=开启音频，false=关闭音频
     */
    public final void notifyFlutterAudioState(int uid, boolean started) {
        try {
            // Event names are "startAudio" and "stopAudio", with the uid as payload.
            String eventName = started ? "startAudio" : "stopAudio";
            Logger.info("PKV2-I: [PrivateChat] 📱 通知Flutter音频状态: " + eventName + " UID=" + uid);
            EventManager.getInstance().dispatchEvent(eventName, uid);
        } catch (Exception e) {
            Logger.errorWithCause("PKV2-E: [PrivateChat] 通知Flutter音频状态失败", e);
        }
    }

    /**
     * 通知Flutter层视频状态变化
     *
     * @param uid     用户UID
     * @param started true=开启视频，false=关闭视频
     */
    public final void notifyFlutterVideoState(int uid, boolean started) {
        try {
            // Event names are "startTarVideo" and "stopTarVideo", with the uid as payload.
            String eventName = started ? "startTarVideo" : "stopTarVideo";
            Logger.info("PKV2-I: [PrivateChat] 📱 通知Flutter视频状态: " + eventName + " UID=" + uid);
            EventManager.getInstance().dispatchEvent(eventName, uid);
        } catch (Exception e) {
            Logger.errorWithCause("PKV2-E: [PrivateChat] 通知Flutter视频状态失败", e);
        }
    }

    /**
     * 获取可见性名称（辅助方法）
     */
    public final String visibilityName(int visibility) {
        // Maps the three Android visibility constants to names with their numeric value for logs;
        // anything else becomes "UNKNOWN(n)".
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE(0)";
            case View.INVISIBLE:
                return "INVISIBLE(4)";
            case View.GONE:
                return "GONE(8)";
            default:
                return "UNKNOWN(" + visibility + ")";
        }
    }

    /**
     * 通知Flutter私聊状态变化
     */
    public final void notifyPrivateChatState() {
        // Sends isActive true with both uids. Nothing is sent when no dispatcher is set.
        if (this.eventDispatcher != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("isActive", true);
            data.put("selfUid", this.localUid);
            data.put("targetUid", this.targetUid);
            this.eventDispatcher.dispatchEvent("onPrivateChatStateChanged", data);
        }
    }

    /**
     * 处理首帧事件，收到小窗首帧后显示小窗
     */
    public final void handleFirstFrameEvent(Object event) {
        // Shows the small window on its first video frame. It acts only while the chat is active
        // and the waiting flag is set, and clearing that flag makes every later event a no-op.
        Logger.info("PKV2-I: [PrivateChat] 🔍 handleFirstFrameEvent 被调用 - isPrivateChatActive: " + privateChatActive
                + ", waitingForSmallWindowFirstFrame: " + waitingForSmallWindowFirstFrame);
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 私聊未激活，跳过首帧事件处理");
            return;
        }
        if (!waitingForSmallWindowFirstFrame) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 未等待小窗首帧事件，跳过处理（可能已处理或未设置标志）");
            return;
        }
        try {
            // channelType and position are cast to String, so a non-String value throws
            // ClassCastException, which the catch below logs. playMode accepts any Number.
            if (event instanceof Map) {
                Map eventData = (Map) event;
                String channelType = (String) eventData.get("channelType");
                String position = (String) eventData.get("position");
                Object playModeValue = eventData.get("playMode");
                Integer playMode;
                if (playModeValue instanceof Integer) {
                    playMode = (Integer) playModeValue;
                } else if (playModeValue instanceof Number) {
                    playMode = ((Number) playModeValue).intValue();
                } else {
                    playMode = null;
                }
                Logger.info("PKV2-I: [PrivateChat] 收到首帧事件 - channelType: " + channelType + ", position: "
                        + position + ", playMode: " + playMode);

                // Decision order: channelType "secondary" counts as the small-window frame;
                // position "right" or "bottom" counts only with playMode 7; everything else is
                // treated as a main-channel frame.
                if ("secondary".equals(channelType)) {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 检测到副频道首帧（通过channelType），是小窗首帧");
                } else if ("right".equals(position) || "bottom".equals(position)) {
                    // A right or bottom frame outside play mode 7 is ignored and leaves the
                    // waiting flag set.
                    if (playMode == null || playMode.intValue() != 7) {
                        return;
                    }
                    Logger.info("PKV2-I: [PrivateChat] ✅ 检测到右侧/底部首帧（通过position），是小窗首帧");
                } else {
                    // 主频道首帧：延迟显示小窗
                    if (playMode != null && playMode.intValue() == 7 && "main".equals(channelType)) {
                        // Only main-channel frames in play mode 7 queue the fallback, and only one
                        // fallback is queued at a time.
                        if (delayedShowPending) {
                            Logger.debug("PKV2-D: [PrivateChat] 延迟显示小窗已调度，跳过重复的首帧事件");
                            return;
                        }
                        Logger.info("PKV2-I: [PrivateChat] ⚠️ 检测到主频道首帧（远程视频），延迟显示小窗（降级方案）");
                        delayedShowPending = true;
                        mainHandler = new Handler(Looper.getMainLooper());
                        pendingRunnable = () -> onDelayedShow();
                        // For example, a main-channel frame queues the 500 ms fallback; a
                        // secondary frame arriving within that time cancels it and shows the
                        // window at once, and otherwise onDelayedShow shows it after 500 ms.
                        mainHandler.postDelayed(pendingRunnable, 500L);
                    }
                    // Main-channel frames never show the window directly, only through the
                    // fallback.
                    return;
                }

                Logger.info("PKV2-I: [PrivateChat] 🎬 收到小窗首帧事件，现在显示小窗");
                // Any queued fallback is cancelled first so the window is not shown twice.
                cancelDelayedShow();
                // The flag is cleared before posting so that frames arriving before the posted
                // show runs are ignored.
                waitingForSmallWindowFirstFrame = false;
                new Handler(Looper.getMainLooper()).post(() -> showSmallWindow());
                return;
            }
            // Non-map payloads, including null, are logged and ignored.
            Logger.warn("PKV2-W: [PrivateChat] 首帧事件数据格式错误: "
                    + (event != null ? event.getClass().getName() : "null"));
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 处理首帧事件异常: " + e.getMessage(), e);
        }
    }

    /**
     * 通知私聊状态已停止
     */
    public final void notifyPrivateChatStopped() {
        // Sends isActive false with no uids. Nothing is sent when no dispatcher is set.
        if (eventDispatcher != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("isActive", false);
            eventDispatcher.dispatchEvent("onPrivateChatStateChanged", values);
        }
    }

    public boolean isCameraEnabled() {
        // Reflects the last setVideoEnabled value, not the engine's actual camera state.
        return cameraEnabled;
    }

    /**
     * 通知主画面位置已切换
     */
    public final void notifyPositionSwitched() {
        // Sends isRight with the new value of videoPositionRight.
        if (eventDispatcher != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("isRight", videoPositionRight);
            eventDispatcher.dispatchEvent("onPrivateChatPositionSwitched", values);
        }
    }

    /**
     * 判断私聊是否激活
     *
     * @return true表示私聊激活，false表示未激活
     */
    public boolean getPrivateChatActive() {
        return privateChatActive;
    }

    /**
     * 处理远程用户音频状态变化
     */
    public void onRemoteAudioStateChanged(int uid, int state, int reason) {
        // 只处理目标用户的音频状态
        if (uid != targetUid) {
            return;
        }

        // Only callbacks for targetUid reach here; other uids return before anything is logged.
        Logger.info("PKV2-I: [PrivateChat] 🔄 远程用户音频状态变化 - UID: " + uid +
                ", State: " + state + ", Reason: " + reason);
        Logger.info("PKV2-I: [PrivateChat] 🔍 当前isRemoteAudioEnabled状态: " + remoteAudioEnabled);

        // STOPPED(0), STARTING(1), DECODING(2)
        boolean newAudioEnabled;

        // State 0 turns audio off and states 1 or 2 turn it on; any other value keeps the current
        // state. For example, STARTING followed by DECODING notifies once, on STARTING.
        if (state == 0) { // STOPPED
            newAudioEnabled = false;
            Logger.info("PKV2-I: [PrivateChat] 🚫 远程用户关闭了麦克风 (state=STOPPED, reason=" + reason + ")");
        } else if (state == 1 || state == 2) { // STARTING(1) 或 DECODING(2)
            newAudioEnabled = true;
            if (state == 1) {
                Logger.info("PKV2-I: [PrivateChat] 🎤 远程用户音频启动中 (state=STARTING, reason=" + reason + ")");
            } else {
                Logger.info("PKV2-I: [PrivateChat] 🔊 远程用户音频正在播放 (state=DECODING, reason=" + reason + ")");
            }
        } else {
            // 其他状态，保持当前状态
            newAudioEnabled = remoteAudioEnabled;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔍 新状态: " + newAudioEnabled + ", 旧状态: " + remoteAudioEnabled +
                ", 是否变化: " + (newAudioEnabled != remoteAudioEnabled));

        // 只有音频状态真正变化时才更新和通知
        if (newAudioEnabled != remoteAudioEnabled) {
            // Field and Flutter are updated only on a real change, so repeated identical states
            // send nothing.
            remoteAudioEnabled = newAudioEnabled;
            Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户音频状态已更新: " + remoteAudioEnabled);

            // 通知Flutter端远程用户音频状态变化
            notifyFlutterAudioState(uid, newAudioEnabled);
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 音频状态未变化，跳过通知 (当前状态: " + remoteAudioEnabled + ")");
        }
    }

    public boolean getRemoteCameraOn() {
        return remoteCameraOn;
    }

    /**
     * 处理远程用户加入
     */
    public void onRemoteUserJoined(int uid) {
        // Handles a join in the call's channel. Only the target uid sets remoteUserJoined and
        // triggers binding; any other uid is just logged.
        Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + ", 目标用户: " + targetUid);

        // 验证UID
        if (uid == targetUid) {
            Logger.info("PKV2-FIX: [PrivateChat] ✅ 目标用户已加入频道，开始设置远程视频画布");

            //更新远程用户已加入标志
            this.remoteUserJoined = true;

            // 手动订阅目标用户的音视频流
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                try {
                    // Both remote streams are explicitly unmuted for the target. Failures are
                    // logged and do not stop the canvas setup below.
                    int videoResult = channelManager.getRtcEngine().muteRemoteVideoStream(uid, false);
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteVideoStream(uid=" + uid + ", mute=false) → result: " + videoResult);
                    int audioResult = channelManager.getRtcEngine().muteRemoteAudioStream(uid, false);
                    Logger.info("PKV2-FIX: [PrivateChat]   - muteRemoteAudioStream(uid=" + uid + ", mute=false) → result: " + audioResult);
                    Logger.info("PKV2-FIX: [PrivateChat] ✅ 手动订阅完成，确保视频流可以渲染");
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] ❌ 手动订阅失败: " + e.getMessage());
                }
            }

            // 在主线程更新UI
            android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            // Canvas binding is posted to the main looper, so it runs after this callback returns.
            mainHandler.post(() -> setupRemoteVideoCanvas(uid));
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 非目标用户加入: uid=" + uid + ", 期望目标=" + targetUid);
        }
    }

    /**
     * 处理远程视频状态变化
     */
    public void onRemoteVideoStateChanged(int uid, int state, int reason) {
        // 只处理目标用户的视频流变化
        if (uid == targetUid) {
            // Handles video state changes for the target only. STOPPED turns remoteCameraOn off,
            // STARTING is ignored, DECODING turns it on and rebinds, and any other state keeps the
            // current value.
            Logger.info("PKV2-DIAG: [PrivateChat] 🔄 远程用户视频状态变化 - UID: " + uid +
                    ", State: " + state + "(" + (state == 0 ? "STOPPED" : state == 1 ? "STARTING" : state == 2 ? "DECODING" : "UNKNOWN") + ")" +
                    ", Reason: " + reason + "(" + (reason == 3 ? "REMOTE_MUTED" : reason == 5 ? "REMOTE_UNMUTED" : reason == 6 ? "LOCAL_MUTED" : String.valueOf(reason)) + ")");

            boolean newRemoteCameraOn;

            // 根据State判断视频是否可用
            if (state == Constants.REMOTE_VIDEO_STATE_STOPPED) {
                newRemoteCameraOn = false;
                Logger.warn("PKV2-DIAG: [PrivateChat] 🚫 远程用户关闭了摄像头 (state=STOPPED, reason=" + reason + ")");
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 这可能导致对方看不到我方画面而挂断！检查本地推流是否正常");
            } else if (state == Constants.REMOTE_VIDEO_STATE_STARTING) {
                // 启动中不更新UI，等待解码完成
                Logger.info("PKV2-I: [PrivateChat] 🎥 远程用户视频启动中 (state=STARTING, reason=" + reason + ") - 等待解码，不更新UI");
                // STARTING returns before the comparison below, so neither the field nor the UI
                // changes until decoding starts.
                return; // 直接返回，不更新任何UI
            } else if (state == Constants.REMOTE_VIDEO_STATE_DECODING) {
                newRemoteCameraOn = true;
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程用户视频正在播放 (state=DECODING, reason=" + reason + ")");
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 我方能看到对方的画面");
                // After a start from preview mode, a full rebind runs 100 ms later;
                // rebindVideoCanvas moves local to the small window and remote to the main view.
                if (fromPreviewMode) {
                    Logger.info("PKV2-I: [PrivateChat] ⏱️ 检测到从预览模式切换，延迟100ms后重新绑定视频");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> rebindVideoCanvas(), 100L);
                } else {
                    // 只更新远程视频画布的显示位置和缩放模式，不重新设置整个Canvas
                    Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
                    // Without preview mode, only the remote binding is refreshed, in the view that
                    // matches videoPositionRight. This happens on every DECODING event, even when
                    // the state did not change.
                    VideoViewManager viewManager = VideoViewManager.getInstance();
                    if (viewManager != null && channelManager != null && channelManager.getRtcEngine() != null) {
                        if (videoPositionRight) {
                            // 当前在右侧小窗，更新右侧小窗
                            setupRemoteVideoToSmallView(viewManager, targetUid);
                        } else {
                            // 当前在左侧大窗，更新左侧主画面
                            showRemoteVideo(viewManager, targetUid);
                        }
                    }
                }
            } else {
                // 其他状态，保持当前状态
                newRemoteCameraOn = remoteCameraOn;
            }

            // 只有摄像头状态真正变化时才更新和通知
            if (newRemoteCameraOn != remoteCameraOn) {
                // Only a real change is stored and pushed to Flutter and the avatar UI.
                remoteCameraOn = newRemoteCameraOn;
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户视频状态已更新: " + remoteCameraOn);

                // 在UI线程中刷新远程用户状态
                final boolean currentRemoteCameraOn = newRemoteCameraOn;
                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                // The new value is captured so the posted UI update uses this transition even if
                // the field changes again before it runs.
                mainHandler.post(() -> refreshRemoteState(currentRemoteCameraOn, uid));
            }
        }
    }

    /**
     * 加入私聊频道
     *
     * @return 0表示成功，非0表示失败
     */
    public final int joinPrivateChannel() {
        // Returns 3 when no ChannelManager is set, 1 when joining throws, and otherwise the value
        // from joinMainChannel, where 0 is success. The local user joins as broadcaster.
        if (channelManager == null) {
            Logger.error("❌ ChannelManager未初始化");
            return 3;
        }

        try {
            // 使用ChannelManager加入私聊频道
            int result = channelManager.joinMainChannel(
                    token,
                    channelName,
                    localUid,
                    ChannelRole.BROADCASTER
            );

            return result;
        } catch (Exception e) {
            Logger.error("❌ 加入私聊频道异常", e);
            return 1;
        }
    }

    /**
     * 从后台恢复时调用，刷新视频状态
     */
    public void onResumeFromBackground() {
        // Only an active chat with a joined target rebinds views after returning from the
        // background; otherwise the method just logs.
        if (!privateChatActive) {
            Logger.info("PKV2-I: [PrivateChat] onResumeFromBackground - 私聊未激活，跳过");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
        Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + remoteUserJoined +
                ", targetUid=" + targetUid +
                ", isRemoteVideoEnabled=" + remoteCameraOn +
                ", isVideoPositionRight=" + videoPositionRight +
                ", isFromPreviewMode=" + fromPreviewMode);

        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager == null) {
            Logger.warn("PKV2-W: [PrivateChat] viewManager为null，跳过Canvas刷新");
            return;
        }

        // 检查远程用户是否已经在频道中
        if (!remoteUserJoined || targetUid == 0) {
            Logger.info("PKV2-I: [PrivateChat] 远程用户未加入(isRemoteUserJoined=" + remoteUserJoined +
                    ", targetUid=" + targetUid + ")，跳过视图重绑定（可能还在等待接通）");
            return;
        }

        // The main TextureView decides the timing: an available Surface switches views at once,
        // otherwise the switch waits for the Surface.
        TextureView videoCanvasContainer = viewManager.getMainTextureView();
        if (videoCanvasContainer != null) {
            // 检查 Surface 是否准备好：已可用则立即执行，否则等待 SurfaceTextureListener
            if (videoCanvasContainer.isAvailable()) {
                Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                switchConnectedViews(viewManager);
            } else {
                Logger.info("PKV2-I: [PrivateChat] ⏳ Surface未准备好，等待 SurfaceTextureListener 回调");
                // This listener replaces any other listener on the main view until it fires.
                videoCanvasContainer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // 检查私聊是否仍处于活跃状态
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            // A Surface that appears after the chat ended is ignored and the
                            // listener removed.
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略已接通状态的Surface回调");
                            videoCanvasContainer.setSurfaceTextureListener(null);
                            return;
                        }

                        // Surface 准备好后，延迟执行视图切换
                        Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                        // The listener removes itself, and the switch runs 50 ms later through
                        // switchConnectedViews.
                        videoCanvasContainer.setSurfaceTextureListener(null); // 移除监听器
                        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                        mainHandler.postDelayed(() -> PrivateChatController.callSwitchConnectedViews(
                                PrivateChatController.this, viewManager), 50L);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning false from onSurfaceTextureDestroyed leaves releasing the
                        // SurfaceTexture to the app, unlike the other listeners in this file,
                        // which return true.
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            }
        } else {
            Logger.warn("PKV2-W: [PrivateChat] mainTextureView为null，无法执行视图切换");
        }
    }

    /**
     * 重新应用布局
     */
    public final void refreshVideoState() {
        // Re-runs applyLayout; applyLayoutWhenContainerReady uses it as its 200 ms retry.
        applyLayout();
    }

    /**
     * 应用布局参数（小窗口、头像大小、位置）
     *
     * @param layoutParams Flutter 传递的布局参数
     */
    public final void applyLayoutParams(Map layoutParams) {
        // Reads layout values from the call map, each as dp, and converts them with dpToPx. A key
        // that is present with a non-Number value throws ClassCastException and one with null
        // throws NullPointerException; both reach the caller's catch.
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        // 提取布局参数（统一使用px单位）
        if (layoutParams.containsKey("smallW")) {
            // For example, smallW 182 at density 3.0 gives 546 px.
            int smallWidthDp = ((Number) layoutParams.get("smallW")).intValue();
            smallWidth = dpToPx(smallWidthDp);  // 从dp转换为px
            Logger.info("PKV2-I: [PrivateChat] 小窗口宽度: " + smallWidthDp + "dp → " + smallWidth + "px");
        }
        if (layoutParams.containsKey("smallH")) {
            int smallHeightDp = ((Number) layoutParams.get("smallH")).intValue();
            smallHeight = dpToPx(smallHeightDp);  // 从dp转换为px
            Logger.info("PKV2-I: [PrivateChat] 小窗口高度: " + smallHeightDp + "dp → " + smallHeight + "px");
        }
        if (layoutParams.containsKey("leftHeadWidth")) {
            int leftHeadWidthDp = ((Number) layoutParams.get("leftHeadWidth")).intValue();
            leftHeadWidth = dpToPx(leftHeadWidthDp);  // 从dp转换为px
        }
        if (layoutParams.containsKey("leftHeadHeight")) {
            int leftHeadHeightDp = ((Number) layoutParams.get("leftHeadHeight")).intValue();
            leftHeadHeight = dpToPx(leftHeadHeightDp);  // 从dp转换为px
        }

        //  右侧头像缩小到70%
        if (layoutParams.containsKey("rightHeadWidth")) {
            int rightHeadWidthDp = ((Number) layoutParams.get("rightHeadWidth")).intValue();
            // The right avatar is scaled to 70% before conversion and truncated: 60 dp gives 42.0
            // and then 126 px at density 3; 55 dp gives 38.5, then 38, then 114 px.
            double scaledDp = rightHeadWidthDp * 0.7;
            rightHeadWidth = dpToPx((int) scaledDp);  // 从dp转换为px
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadWidthDp + "dp → " + scaledDp + "dp → " + rightHeadWidth + "px");
        }
        if (layoutParams.containsKey("rightHeadHeight")) {
            int rightHeadHeightDp = ((Number) layoutParams.get("rightHeadHeight")).intValue();
            double scaledDp = rightHeadHeightDp * 0.7;
            rightHeadHeight = dpToPx((int) scaledDp);  // 从dp转换为px
            Logger.info("PKV2-I: [PrivateChat] 🔧 右侧头像缩小: " + rightHeadHeightDp + "dp → " + scaledDp + "dp → " + rightHeadHeight + "px");
        }
        if (layoutParams.containsKey("rightViewTop")) {
            int rightViewTopDp = ((Number) layoutParams.get("rightViewTop")).intValue();
            rightViewTop = dpToPx(rightViewTopDp);  // 从dp转换为px
        }
        if (layoutParams.containsKey("rightViewPos")) {
            int rightViewPosDp = ((Number) layoutParams.get("rightViewPos")).intValue();
            rightViewPos = dpToPx(rightViewPosDp);  // 从dp转换为px
        }
    }

    public final void onDelayedShow() {
        // The fallback fields are cleared first, so a later cancelDelayedShow finds nothing to
        // cancel.
        delayedShowPending = false;
        mainHandler = null;
        pendingRunnable = null;

        // 确认当前状态
        if (!privateChatActive || !waitingForSmallWindowFirstFrame) {
            // The state may have changed during the 500 ms, for example a small-window frame
            // already showed the window or the chat ended; the fallback then does nothing.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 延迟回调执行时状态已改变" +
                          " - isPrivateChatActive: " + privateChatActive +
                          ", waitingForSmallWindowFirstFrame: " + waitingForSmallWindowFirstFrame);
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🎬 延迟后显示小窗（主频道首帧降级方案）");

        // 清理状态
        waitingForSmallWindowFirstFrame = false;

        // 执行显示
        showSmallWindow();
    }

    /**
     * 重置摄像头为前置摄像头
     */
    public final void resetCameraToFront() {
        // Stopping a chat calls this so the next chat starts on the front camera.
        Logger.info("[PrivateChat] 🔄 重置摄像头为前置 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        try {
            if (channelManager == null || channelManager.getRtcEngine() == null) {
                Logger.warn("[PrivateChat] ⚠️ 无法重置摄像头：ChannelManager或RtcEngine为空");
                return;
            }

            // 如果当前不是前置摄像头，切换为前置
            if (!frontCamera) {
                Logger.info("[PrivateChat] 📷 当前是后置摄像头，切换到前置");

                // frontCamera changes only when switchCamera() returns 0, so a failure keeps the
                // current value.
                int ret = channelManager.getRtcEngine().switchCamera();
                if (ret == 0) {
                    frontCamera = true;
                    Logger.info("[PrivateChat] ✅ 摄像头已重置为前置");
                } else {
                    Logger.error("[PrivateChat] ❌ 重置摄像头失败，错误码: " + ret);
                }
            } else {
                Logger.info("[PrivateChat] ✅ 摄像头已经是前置，无需切换");
            }

        } catch (Exception e) {
            Logger.error("[PrivateChat] ❌ 重置摄像头失败: " + e.getMessage());
        }
    }

    /**
     * 容器尺寸就绪后重新应用布局，否则延迟重试
     */
    public final void applyLayoutWhenContainerReady(PlayerLayoutContainer container) {
        // Retries applyLayout until the container has a size: each zero-size pass waits 200 ms and
        // calls applyLayout again, which posts back here, with no cap on retries.
        int width = container.getWidth();
        int height = container.getHeight();

        if (width > 0 && height > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 容器尺寸已准备好（" + width + "x" + height + "），重新应用布局");
            applyLayout();
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 容器尺寸仍为0，继续等待");
            // 延迟再试
            new Handler(Looper.getMainLooper()).postDelayed(() -> refreshVideoState(), 200);
        }
    }

    /**
     * 准备小窗布局（延迟显示）
     * 1. 立即应用私聊布局参数
     * 2. 设置小窗首帧事件标志
     * 3. 延迟1秒后检查是否收到首帧事件，未收到则直接显示小窗（降级方案）
     */
    public final void prepareSmallWindowLayout(PlayerLayoutContainer layoutContainer) {
        // 立即应用私聊布局参数
        layoutContainer.verifyAndFixLayout();
        // verifyAndFixLayout runs first; the window stays hidden until a first frame arrives or
        // checkFirstFrameDelayed shows it 1000 ms later.
        Logger.info("PKV2-I: [PrivateChat] ✅ 已确保私聊布局参数应用");

        // 设置等待小窗首帧事件标志
        waitingForSmallWindowFirstFrame = true;
        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

        // 延迟1秒后检查降级状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameDelayed(), 1000);
    }

    /**
     * 检查首帧延迟状态：仍在等待首帧则直接显示小窗
     */
    public final void checkFirstFrameTimeout() {
        // Scheduled by applyLayout when the container is already visible. It shows the window
        // after 1000 ms only if no frame cleared the flag and the chat is still active.
        if (waitingForSmallWindowFirstFrame && privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            waitingForSmallWindowFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 检查首帧延迟状态（延迟1秒后执行）
     */
    public final void checkFirstFrameDelayed() {
        // 仍在等待首帧且私聊激活时，直接显示小窗
        if (waitingForSmallWindowFirstFrame && privateChatActive) {
            // Scheduled by prepareSmallWindowLayout, with the same check as the timeout methods
            // next to it.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            waitingForSmallWindowFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 检查首帧延迟状态：仍在等待首帧则直接显示小窗
     */
    public final void checkSmallWindowFirstFrameTimeout() {
        // Scheduled by applyLayout after it forces the private-chat layout mode.
        if (waitingForSmallWindowFirstFrame && privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            waitingForSmallWindowFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 恢复副槽位alpha
     * 严格遵守所有条件，确保只在安全时机恢复alpha
     */
    public final void restoreSlotAlpha(VideoViewSlot slot, View rightContainer) {
        try {
            // Makes the sub slot opaque only in play mode 7, with the slot visible and the right
            // container VISIBLE; any failing condition returns without change.
            PlayerManager manager = PlayerManager.getInstance();

            // 条件1：私聊模式激活
            if (manager == null || manager.getPlayMode() != 7) {
                return;
            }

            // 条件2：slot必须可见
            if (slot == null || !slot.isVisible()) {
                return;
            }

            // 条件3：右侧容器必须可见
            if (rightContainer == null || rightContainer.getVisibility() != View.VISIBLE) {
                return;
            }

            // 条件4：alpha需要恢复（避免重复设置）
            float currentAlpha = slot.getContainer().getAlpha();
            // Only values below 1.0 are raised, so repeated calls do not call onFirstFrameReceived
            // again.
            if (currentAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 恢复副槽位alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                slot.setContainerAlpha(1.0f);
                slot.onFirstFrameReceived();
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    public final void onPendingActionTimer() {
        // Runs the queued fallback directly, without removing it from the handler.
        performPendingAction();
    }

    /** 执行待执行的延迟显示回调 */
    public final void performPendingAction() {
        if (pendingRunnable != null) {
            // If the handler later runs the same runnable again, onDelayedShow finds the fields
            // cleared and the flag reset and returns early.
            pendingRunnable.run();
        }
    }

    /**
     * 私聊模式下立即恢复副槽位及右侧容器的alpha
     */
    public final void restoreSubSlotAlphaImmediately() {
        // Like restoreSlotAlpha, but it does not check the right container's visibility, and it
        // also raises the right container's alpha to 1.0 when the slot needed it.
        try {
            PlayerManager manager = PlayerManager.getInstance();
            if (manager != null && manager.getPlayMode() == 7) {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    VideoViewSlot slot = videoViewManager.getValidSubSlot();
                    if (slot != null && slot.isVisible()) {
                        float currentAlpha = slot.getContainer().getAlpha();
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 restoreSubSlotAlphaImmediately - currentAlpha: " + currentAlpha);
                        if (currentAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                            slot.setContainerAlpha(1.0f);
                            slot.onFirstFrameReceived();

                            // 同时恢复右侧容器alpha
                            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
                            if (currentInstance != null) {
                                View rightVideoContainer = currentInstance.getRightVideoContainer();
                                if (rightVideoContainer != null) {
                                    float containerAlpha = rightVideoContainer.getAlpha();
                                    if (containerAlpha < 1.0f) {
                                        rightVideoContainer.setAlpha(1.0f);
                                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: " + containerAlpha + " → 1.0");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 立即恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    /**
     * 重试Canvas检查和设置
     */
    public final void retryCanvasCheck() {
        // Runs 200 ms after ensureSmallWindowVisible found no small view, and only if the chat is
        // still active.
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：检查并确保Canvas设置执行");
            checkCanvasSetup();
        }
    }

    /**
     * 重试Canvas设置
     */
    public final void retryCanvasSetup() {
        // Runs 200 ms after ensureSmallWindowVisible found no view manager; it performs a full
        // setupCanvas().
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：确保Canvas设置执行");
            setupCanvas();
        }
    }

    /**
     * 设置远程视频画布
     */
    public final void setupRemoteVideoCanvas(int uid) {
        try {
            // Binds the remote stream according to videoPositionRight, then completes the canvas
            // state machine.
            VideoViewManager manager = VideoViewManager.getInstance();
            if (manager != null) {
                // 根据远程视频当前位置设置初始状态
                if (videoPositionRight) {
                    Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→小窗");
                    setupRemoteVideoToSmallView(manager, uid);
                } else {

                    Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→大窗");
                    showRemoteVideo(manager, uid);
                }

                // 更新Canvas状态机（仅当前状态为SET_LOCAL_ONLY时才更新为SET_COMPLETE）
                if (canvasState == CanvasState.SET_LOCAL_ONLY) {
                    // Only SET_LOCAL_ONLY moves to SET_COMPLETE; any other state is left as it is,
                    // so a remote bind during SETTING does not mark completion.
                    canvasState = CanvasState.SET_COMPLETE;
                    canvasSetupTime = System.currentTimeMillis(); // 记录完成时间
                    Logger.info("PKV2-FIX: [PrivateChat] ✅ Canvas状态更新: SET_LOCAL_ONLY → SET_COMPLETE");
                }

                Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程视频画布设置完成");
            } else {
                Logger.error("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法设置远程视频");
            }
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PrivateChat] ❌ 设置远程视频画布异常: " + e.getMessage(), e);
        }
    }

    public int setMirrorMode(boolean isMirror) {
        // Stores the flag. true leads to a disabled encoder mirror and false to an enabled one on
        // the front camera, as applyMirrorMode computes.
        Logger.info("[PrivateChat] 设置镜像模式 - isMirror: " + isMirror + " (反转逻辑：实际" + (isMirror ? "DISABLED不镜像" : "ENABLED镜像") + ")");

        // 保存镜像状态
        this.isMirror = isMirror;

        // 如果私聊已经启动，立即应用镜像设置
        if (privateChatActive) {
            Logger.info("[PrivateChat] 私聊正在进行，立即应用镜像设置");
            // Applied immediately only during an active chat; otherwise the value waits for the
            // next applyMirrorMode call.
            applyMirrorMode("用户设置镜像");
        } else {
            Logger.info("[PrivateChat] 私聊未激活，设置已保存，将在下次私聊开始时应用");
        }

        // Always returns 0, even when applyMirrorMode could not reach the engine.
        return 0; // 成功
    }

    /**
     * 设置头像信息及头像尺寸，容器未创建时保存待后续应用
     */
    public void setAvatarInfo(Map map) {
        // Updates names and URLs only for keys present, but always resets all four avatar sizes,
        // using defaults for missing keys.
        Logger.info("👤 设置头像信息: " + map);
        try {
            if (map.containsKey("selfName")) {
                // A non-String value throws ClassCastException, which the catch below logs,
                // leaving later fields unchanged.
                selfName = (String) map.get("selfName");
            }
            if (map.containsKey("selfAvatarUrl")) {
                selfAvatarUrl = (String) map.get("selfAvatarUrl");
            }
            if (map.containsKey("targetName")) {
                targetName = (String) map.get("targetName");
            }
            if (map.containsKey("targetAvatarUrl")) {
                targetAvatarUrl = (String) map.get("targetAvatarUrl");
            }

            // 头像尺寸：左侧缺省120，右侧缺省60
            if (map.containsKey("leftHeadWidth")) {
                Object value = map.get("leftHeadWidth");
                // Only an Integer value is used; a missing key, a Long or a Double such as 100.0
                // falls back to 120 dp, or 60 dp for the right side.
                leftHeadWidth = dpToPx(value instanceof Integer ? ((Integer) value).intValue() : 120);
            } else {
                leftHeadWidth = dpToPx(120);
            }
            if (map.containsKey("leftHeadHeight")) {
                Object value = map.get("leftHeadHeight");
                leftHeadHeight = dpToPx(value instanceof Integer ? ((Integer) value).intValue() : 120);
            } else {
                leftHeadHeight = dpToPx(120);
            }
            if (map.containsKey("rightHeadWidth")) {
                Object value = map.get("rightHeadWidth");
                rightHeadWidth = dpToPx(value instanceof Integer ? ((Integer) value).intValue() : 60);
            } else {
                rightHeadWidth = dpToPx(60);
            }
            if (map.containsKey("rightHeadHeight")) {
                Object value = map.get("rightHeadHeight");
                rightHeadHeight = dpToPx(value instanceof Integer ? ((Integer) value).intValue() : 60);
            } else {
                rightHeadHeight = dpToPx(60);
            }
            Logger.info("PKV2-I: 👤 头像尺寸设置 - 左侧: " + leftHeadWidth + "x" + leftHeadHeight
                    + "px, 右侧: " + rightHeadWidth + "x" + rightHeadHeight + "px");

            // Uses the cached field, not the current instance, to decide whether to wait for a
            // container.
            if (layoutContainer == null) {
                Logger.info("PKV2-I: 👤 PlayerLayoutContainer未创建，保存头像信息，等待容器创建后应用");
                pendingAvatarInfo = true;
                return;
            }
            // Applied immediately, and the pending flag is cleared so setLayoutContainer does not
            // apply it again.
            updateAvatarDisplay();
            pendingAvatarInfo = false;
        } catch (Exception e) {
            Logger.exception("❌ 设置头像信息失败", e);
        }
    }

    /**
     * 设置频道管理器和事件分发器，并注册首帧事件监听
     */
    public void setManagers(ChannelManager channelManager, EventManager eventDispatcher) {
        this.channelManager = channelManager;
        this.eventDispatcher = eventDispatcher;
        // Each call registers another firstFrame listener on the dispatcher it receives; the
        // listener forwards the event data to handleFirstFrameEvent.
        if (eventDispatcher != null) {
            eventDispatcher.addListener("firstFrame", (eventType, data) -> forwardCallback(eventType, data));
            Logger.info("PKV2-I: [PrivateChat] ✅ 已注册首帧事件监听器");
        }
    }

    public final void showSmallWindowNow() {
        // Shows the small window directly, with no first-frame wait.
        showSmallWindow();
    }

    /**
     * 解析并应用通话参数
     */
    public final void parseCallParams(Map call) {

        // 更新Token和频道ID
        token = (String) call.get("token");
        // Missing keys give null here, which makes rejoinChannel refuse to run and stopPrivateChat
        // treat the channel info as invalid.
        channelName = (String) call.get("channelId");

        // 更新渲染参数
        Object uidObj = call.get("uid");
        // "uid" takes priority over "selfUid", and 0 is used when both are missing. A non-Number
        // value throws ClassCastException, which reaches startPrivateChat's catch.
        if (uidObj != null) {
            localUid = ((Number) uidObj).intValue();
        } else {
            Object selfUidObj = call.get("selfUid");
            localUid = selfUidObj != null ? ((Number) selfUidObj).intValue() : 0;
        }
        Object targetUidObj = call.get("targetUid");
        // A missing targetUid overwrites the value startPrivateChat parsed earlier with 0.
        targetUid = targetUidObj != null ? ((Number) targetUidObj).intValue() : 0;

        // 接收双方名称和头像URL
        if (call.containsKey("selfName")) {
            selfName = (String) call.get("selfName");
        }
        if (call.containsKey("selfAvatarUrl")) {
            selfAvatarUrl = (String) call.get("selfAvatarUrl");
        }
        if (call.containsKey("targetName")) {
            targetName = (String) call.get("targetName");
        }
        if (call.containsKey("targetAvatarUrl")) {
            targetAvatarUrl = (String) call.get("targetAvatarUrl");
        }

        if (call.containsKey("width")) {
            // Encoder size and fps keep their previous values when the keys are absent.
            encoderWidth = ((Number) call.get("width")).intValue();
        }
        if (call.containsKey("height")) {
            videoHeight = ((Number) call.get("height")).intValue();
        }
        if (call.containsKey("fps")) {
            frameRate = ((Number) call.get("fps")).intValue();
        }
        if (call.containsKey("callType")) {
            // The value is cast to String, so a non-String value throws ClassCastException.
            callType = (String) call.get("callType");
            Logger.info("PKV2-I: [PrivateChat] 通话类型: " + callType + ", 是否为视频通话: " + "CALL_TYPE_VIDEO".equals(callType));
        } else {
            // 通话类型未知，清空
            callType = "";
            // Without a call type the string is emptied, so startPrivateChat selects earpiece
            // routing.
            Logger.warn("PKV2-W: [PrivateChat] 未传递callType参数，将使用默认音频路由");
        }

        // 更新布局参数
        applyLayoutParams(call);
        // 处理MIC按钮逻辑
        applyMicLayout();

        // 设置头像信息
        applyAvatarInfo();

    }

    /** MIC按钮：本地音频沿用预览状态的开关 */
    public final void applyMicLayout() {
        // Reuses the preview audio state as the call's local audio state.
        // ChannelManager.getInstance() is called directly, so a null instance throws
        // NullPointerException.
        setLocalAudioEnabled(ChannelManager.getInstance().isAudioEnabled());
    }

    /**
     * 重新加入RTC频道（使用当前设置的参数）
     */
    public final void rejoinChannel() {
        try {
            // Needs a manager, token and channel name; a null in any of them ends the method.
            if (channelManager == null || token == null || channelName == null) {
                Logger.error("❌ 频道管理器或参数为空，无法重新加入频道");
                return;
            }

            // 检查是否正在处理重新加入，防止重复调用
            if (joining) {
                // A rejoin is already queued or running, so this call ends here.
                Logger.info("🚫 正在处理频道加入，跳过重复调用");
                return;
            }

            Logger.info("🔄 检查频道状态并重新加入");
            // Rejoining happens when the main channel is not joined or is a different channel;
            // otherwise only play mode 7 is reapplied.
            String currentChannelId = channelManager.getMainChannelId();
            boolean isMainChannelJoined = channelManager.isMainChannelJoined();

            Logger.info("🎯 当前频道状态 - ID: " + currentChannelId + ", 已加入: " + isMainChannelJoined);
            Logger.info("🎯 目标频道ID: " + channelName);
            // 如果当前频道就是目标频道且已加入，则无需重新加入

            if (!isMainChannelJoined || !channelName.equals(currentChannelId)) {

                // The flag is set before queueing; rejoinTargetChannel clears it when it finishes.
                joining = true; // 设置加入标志位
                // The rejoin runs 100 ms later, and rejoinTargetChannel checks the channel state
                // again then.
                new Handler(Looper.getMainLooper()).postDelayed(() -> rejoinTargetChannel(), 100);

            } else {
                Logger.info("✅ 已在目标频道且连接正常，无需重新加入");

                // 确保播放模式正确
                PlayerManager manager = PlayerManager.getInstance();
                if (manager != null) {
                    Logger.info("🎯 频道已连接，确保播放模式为私聊模式");
                    // Already connected, so only the play mode is reapplied; 7 is the mode the
                    // code treats as private chat.
                    manager.setPlayMode(7);
                }
            }

        } catch (Exception e) {
            Logger.exception("❌ 重新加入频道异常", e);
            // 确保异常时也清除加入标志位
            joining = false;
        }
    }

    // 设置初始视频可见性（继承预览状态）
    public final void applyInitialVideoVisibility() {
        try {
            boolean videoEnabled = channelManager.isVideoEnabled();

            // The local view follows the preview camera state, while the remote side starts as
            // visible. A null channelManager throws NullPointerException, which the catch logs.
            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始视频可见性 - 继承预览状态: " + videoEnabled);

            // 设置视频可见性
            setVideoVisibility(videoEnabled, true);

            Logger.info("PKV2-I: [PrivateChat] ✅ 初始视频可见性设置完成 - 本地视频: " + (videoEnabled ? "显示画面" : "显示头像") +
                    ", 远程视频: 显示画面");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] ❌ 设置初始视频可见性失败: " + e.getMessage());
        }
    }

    public void setLayoutContainer(PlayerLayoutContainer container) {
        // Stores the container, then applies pending avatar info and saved small-window
        // parameters.
        this.layoutContainer = container;
        Logger.i("🎭 设置PlayerLayoutContainer引用");

        // 🔄 应用待处理的头像信息
        if (pendingAvatarInfo) {  // 检查是否有待处理的信息
            // 🔥 防污染防护：只有在私聊模式（播放模式 7、8 或私聊已激活）下才应用头像信息
            PlayerManager playerManager = PlayerManager.getInstance();
            int currentMode = playerManager != null ? playerManager.getPlayMode() : 0;
            // Pending avatar info is applied only in play mode 7 or 8 or while a chat is active,
            // so it cannot reach a container used for something else.
            if (currentMode == 7 || currentMode == 8 || privateChatActive) {
                Logger.i("PKV2-I: [PrivateChat] PlayerLayoutContainer已创建，应用待处理的头像信息");
                updateAvatarDisplay();
            } else {
                Logger.w("PKV2-W: [PrivateChat] ⚠️ 有待处理头像信息但不在私聊模式(mode=" + currentMode + ")，清除信息避免污染直播房间");
            }
            // Pending info is cleared in both branches, so info rejected here is dropped for good.
            pendingAvatarInfo = false;  // 清空状态
        }

        // 如果私聊已激活，现在立即应用头像信息
        if (privateChatActive) {
            Logger.i("PKV2-I: [PrivateChat] PlayerLayoutContainer已设置，立即设置头像信息");
            applyAvatarInfo();

            // 🎯 容器设置后，应用保存的布局参数
            if (smallWidth > 0 && smallHeight > 0 && container != null) {
                // Saved sizes are pushed only when both are positive, so zeroed parameters after a
                // reset are not applied.
                Logger.i("PKV2-I: [PrivateChat] 🎯 容器创建后，应用已保存的布局参数: " + smallWidth + "x" + smallHeight);
                container.setSmallWindowParams(smallWidth, smallHeight, rightViewTop, rightViewPos);
            }
        }
    }

    /**
     * 100ms 延迟后重新绑定视频画布
     */
    public final void rebindVideoCanvas() {
        // 非预览模式恢复且 Canvas 已设置完成时，不再 clear 和重新 setup
        if (!fromPreviewMode && canvasState == CanvasState.SET_COMPLETE) {
            // A normal call whose canvases are already complete is left alone, so a DECODING event
            // does not tear down working bindings.
            Logger.i("PKV2-FIX: [PrivateChat] 🛡️ 100ms延迟回调：Canvas已设置完成(isFromPreviewMode=false, state=SET_COMPLETE)，跳过重复的clear+re-setup");
            return;
        }

        // Order matters: empty the local canvas, bind local to the small window, reset
        // fromPreviewMode and the position, then bind remote. Since the flags are reset first,
        // showRemoteVideo takes its direct main-view branch.
        Logger.i("PKV2-I: [PrivateChat] 📺 100ms延迟后 - 执行重新绑定视频画布");
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager != null && channelManager != null && channelManager.getRtcEngine() != null) {
                // 清空本地视频Canvas（SDK层）
                try {
                    // A null view with uid 0 detaches the local stream from whichever view it was
                    // bound to.
                    VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                    channelManager.getRtcEngine().setupLocalVideo(clearCanvas);
                    Logger.i("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空");
                } catch (Exception e) {
                    Logger.e("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                }

                // 绑定本地视频到小窗口
                applyLocalVideoToSmallWindow(videoManager, false);

                fromPreviewMode = false;
                videoPositionRight = false;
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.setVideoPositionRight(false);
                }
                // 绑定远程视频到大窗口（主窗口）
                showRemoteVideo(videoManager, targetUid);
            }
            Logger.i("PKV2-I: [PrivateChat] ✅ 远程视频重新绑定完成");
        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] ❌ 重新绑定远程视频失败: " + e.getMessage());
        }
    }

    /**
     * 应用视频参数（一体化设置方法）
     */
    public void applyVideoArgs(Map m) {
        // Applies small-window layout, user info and remote binding from one map in a fixed order.
        // Missing keys take the defaults below; the whole body runs inside one try, so a failure
        // logs and skips the rest.
        Logger.i("PKV2-I: [PrivateChat] 🎬 一体化设置视频参数");
        Logger.i("PKV2-I: [PrivateChat] 参数详情: " + m.toString());

        try {

        // Defaults are in dp: 182x308 window, 200 top offset, 20 right offset.
        double smallW    = optDouble(m, "smallW", 182.0);
        double smallH   = optDouble(m, "smallH", 308.0);
        double rightViewTop  = optDouble(m, "rightViewTop", 200.0);
        double rightViewPos = optDouble(m, "rightViewPos", 20.0);
        String selfName   = optString(m, "selfName", "");
        String selfHeadUrl = optString(m, "selfAvatarUrl", "");
        String targetName = optString(m, "targetName", "");
        String targetHeadUrl = optString(m, "targetAvatarUrl", "");
        // This local targetUid hides the field for the rest of the method and defaults to 0 when
        // the key is missing; the field itself is not updated here.
        int targetUid = optInt(m, "targetUid", 0);

            Logger.i("PKV2-I: [PrivateChat] 布局参数 - 小窗口: " + smallW + "x" + smallH
                   + ", 位置: (" + rightViewTop + "," + rightViewPos + ")");
            Logger.i("PKV2-I: [PrivateChat] 用户信息 - 自己: " + selfName
                   + ", 对方: " + targetName + "(" + targetUid + ")");

        // 有视频视图时直接设置布局参数
        PlayerManager playerManager = PlayerManager.getInstance();
        VideoView videoView = (playerManager != null) ? playerManager.getVideoView() : null;

        if (videoView != null) {
            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer != null) {
                Logger.i("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");
                // 设置布局参数（dp转px）
                int smallPx = dpToPx((int) smallW);
                int heightPx = dpToPx((int) smallH);
                int topPx = dpToPx((int) rightViewTop);
                int rightPx = dpToPx((int) rightViewPos);
                Logger.i("PKV2-I: [PrivateChat] 🔧 布局参数dp转换: smallW=" + smallW + "dp→" + smallPx + "px, smallH=" + smallH + "dp→" + heightPx + "px");
                layoutContainer.setSmallWindowParams(smallPx, heightPx, topPx, rightPx);

                // 🎯 私聊模式下立即设置小窗口初始位置，避免跳动
                View rightContainer = layoutContainer.getRightVideoContainer();
                if (rightContainer != null) {
                    Logger.i("PKV2-I: [PrivateChat] 🎯 设置小窗口位置，避免跳动");

                    // 容器宽度未就绪时使用屏幕宽度
                    int containerWidth = layoutContainer.getWidth();
                    // Before the first layout pass the container width is 0, so the screen width
                    // stands in.
                    if (containerWidth <= 0) {
                        android.content.Context context = layoutContainer.getContext();
                        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        containerWidth = dm.widthPixels;
                        Logger.i("PKV2-I: [PrivateChat] 📐 容器宽度为0，使用屏幕宽度: " + containerWidth);
                    }
                    // For example, at density 3 with defaults, a 1080 px container gives X = 1080
                    // - 546 - 60 = 474 and Y = 600.
                    float targetX = containerWidth - smallPx - rightPx;
                    float targetY = topPx;

                    rightContainer.setX(targetX);
                    rightContainer.setY(targetY);
                    Logger.i("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + targetX + ", Y=" + targetY);
                } else {
                    Logger.w("PKV2-W: [PrivateChat] rightContainer为null，无法预设位置");
                }

                // 设置私聊布局模式
                layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                // Layout mode is switched after the window is positioned, so it does not appear at
                // its old place first.
                Logger.i("PKV2-I: [PrivateChat] 布局参数设置完成");
            } else {
                Logger.w("PKV2-W: [PrivateChat] 布局容器为null，缓存参数等待后续使用");
            }
        } else {
            Logger.w("PKV2-W: [PrivateChat] VideoView为null，缓存参数等待后续使用");
        }

        // 保存用户信息和布局参数
        this.selfName = selfName;
        this.selfAvatarUrl = selfHeadUrl;
        this.targetName = targetName;
        this.targetAvatarUrl = targetHeadUrl;
        // Sizes are saved in pixels even when no container was found, so later layout calls can
        // use them.
        this.smallWidth = dpToPx((int) smallW);
        this.smallHeight = dpToPx((int) smallH);
        this.rightViewTop = dpToPx((int) rightViewTop);
        this.rightViewPos = dpToPx((int) rightViewPos);
        Logger.i("PKV2-I: [PrivateChat] 🔧 dp转换后参数: smallW=" + this.smallWidth + "px, smallH=" + this.smallHeight + "px, rightViewTop=" + this.rightViewTop + "px, rightViewPos=" + this.rightViewPos + "px");

        // 更新UI上的头像显示
        updateAvatarDisplay();

        // 设置私聊模式标志
        if (!privateChatActive) {
            // The chat can become active here without startPrivateChat, and lastActionTime starts
            // the stop guard.
            privateChatActive = true;
            lastActionTime = System.currentTimeMillis();
            Logger.i("PKV2-I: [PrivateChat] ✅ 通过setVideoArgs激活私聊状态，开始时间: " + lastActionTime);
        }

        // 参数设置完成后，显示小窗口
            if (videoView != null) {
                PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
                // The window is only shown when the saved sizes are positive.
                if (layoutContainer != null && smallWidth > 0 && smallHeight > 0) {
                    Logger.i("PKV2-I: [PrivateChat] 🎯 参数设置完成，触发显示小窗口");
                    // Posted, so the window is shown after the current main-thread work.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        layoutContainer.showSmallWindow();
                        layoutContainer.verifyAndFixLayout();
                    });
                }
            }

        // 绑定远端视频到大窗
            if (targetUid != 0) {
                // With the remote user already joined, remote video is bound to the main view
                // unless the canvas state is SET_COMPLETE.
                if (remoteUserJoined) {
                    // Canvas 已设置完成时不再重复绑定
                    if (canvasState == CanvasState.SET_COMPLETE) {
                        Logger.i("PKV2-FIX: [PrivateChat] 🛡️ Canvas已设置完成(SET_COMPLETE)，跳过setVideoArgs中的重复绑定");
                    } else {
                        Logger.i("PKV2-FIX: [PrivateChat] 🔥 检测到远程用户已加入，强制触发视频流绑定");
                        Logger.i("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                        Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
                        Logger.i("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + canvasState);

                        VideoViewManager videoManager = VideoViewManager.getInstance();
                        if (videoManager != null) {
                            Logger.i("PKV2-FIX: [PrivateChat] 🎯 强制绑定远程视频→大窗");
                            showRemoteVideo(videoManager, targetUid);
                        } else {
                            Logger.e("PKV2-E: [PrivateChat] ❌ VideoViewManager为空，无法绑定");
                        }
                    }
                } else {
                    // 延迟 500ms 保底绑定
                    Logger.i("PKV2-FIX: [PrivateChat] ⏳ 远程用户可能正在加入，启动延迟保底绑定（500ms）");
                    Logger.i("PKV2-FIX: [PrivateChat]   - targetUid: " + targetUid);
                    Logger.i("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);

                    // The uid is captured for the 500 ms fallback, which checks again whether the
                    // user has joined by then.
                    final int pendingUid = targetUid;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        bindFallbackVideo(pendingUid);
                    }, 500);
                }
            } else {
                Logger.w("PKV2-W: [PrivateChat] ⚠️ targetUid无效，无法绑定视频流");
            }

            Logger.i("PKV2-I: [PrivateChat] 🎬 一体化视频参数设置完成");

        // 私聊模式下，延迟 300ms 重新应用容器可见性
        if (videoView != null) {
            PlayerLayoutContainer container = videoView.getLayoutContainer();
            // Visibility is reapplied 300 ms later only if the container was already in
            // private-chat mode when this ran.
            if (container != null && container.getCurrentMode() == PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    reapplyVisibility(container);
                }, 300);
            }
        }

        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] 设置视频参数异常: " + e.getMessage());
        }
    }

    public final void refreshRemoteState(boolean cameraEnabled, int remoteUid) {
        try {
            // 检查是否有对方的头像信息，如果有则主动设置
            if (!cameraEnabled && PlayerLayoutContainer.getCurrentInstance() != null
                    && (targetName != null || targetAvatarUrl != null)) {
                // With the remote camera off, avatars are redrawn when a container exists and at
                // least one target field is non-null.
                Logger.i("[PrivateChat] 🔧 远程摄像头关闭，确保头像信息已设置 - 对方名字: " + targetName + ", 头像URL: " + targetAvatarUrl + " (主线程)");
                updateAvatarDisplay();
            }

            // 通知 Flutter 远端视频状态
            notifyFlutterVideoState(remoteUid, cameraEnabled);

            // 重新应用容器可见性策略（让UI状态生效）
            refreshVideoVisibilityUi();
        } catch (Exception e) {
            Logger.e("[PrivateChat] ❌ UI更新失败: " + e.getMessage(), e);
        }
    }

    /**
     * 应用镜像模式
     * 根据摄像头状态和固定的编码参数重新设置编码器
     */
    public final void applyMirrorMode(String trigger) {
        // Rebuilds the encoder configuration with the mirror mode chosen below and logs the
        // result; a missing engine ends the method before anything changes.
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.w("[PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法设置镜像");
            return;
        }

        // 根据摄像头状态决定镜像模式
        VideoEncoderConfiguration.MIRROR_MODE_TYPE mirrorMode;
        // Only front camera with isMirror false enables encoder mirroring; front with isMirror
        // true and every rear case disable it.
        if (frontCamera && !isMirror) {
            // 前置摄像头：启用镜像（对方看非镜像）
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED;
        } else {
            // 后置摄像头：禁用镜像（对方看非镜像）
            mirrorMode = VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED;
        }

        // 设置视频编码配置（包含镜像模式）
        VideoEncoderConfiguration config = new VideoEncoderConfiguration(
            new VideoEncoderConfiguration.VideoDimensions(encoderWidth, videoHeight),
            VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
            0, // bitrate 设为0，让SDK自动选择
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT,
            mirrorMode
        );

        // The whole encoder configuration is resent, including size and fps, so any earlier
        // encoder change is replaced.
        int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(config);

        // 检查本地视频所在的 Slot，不重新设置 Canvas
        try {
            VideoViewManager videoManager = VideoViewManager.getInstance();
            if (videoManager != null) {
                // 获取本地视频所在的 Slot
                String localIdentifier = videoPositionRight ? "main_0" : "sub_0";  // 本地在主窗口时为 main_0
                // The local slot is "main_0" when local is on the main view and "sub_0" otherwise;
                // it is only looked up for logging, and no canvas is rebound.
                VideoViewSlot localSlot = videoManager.findSlotByName(localIdentifier);

                if (localSlot != null) {
                    // 本地 Canvas 镜像使用 SDK 默认行为，编码器镜像控制发送画面
                    if (localSlot.getTextureView() != null) {
                        Logger.i("[PrivateChat] 🔄 跳过 Canvas 重新设置，避免 Surface 重建导致卡顿");
                        Logger.i("[PrivateChat] 💡 使用SDK默认镜像行为: slotId=" + localIdentifier + ", 前置=镜像, 后置=非镜像");
                    } else {
                        Logger.w("[PrivateChat] ⚠️ TextureView 为空，无法重新设置 Canvas 镜像");
                    }
                } else {
                    Logger.w("[PrivateChat] ⚠️ Slot " + localIdentifier + " 为空，无法重新设置 Canvas 镜像");
                }
            } else {
                Logger.w("[PrivateChat] ⚠️ VideoViewManager 为空，无法重新设置 Canvas 镜像");
            }
        } catch (Exception e) {
            Logger.e("[PrivateChat] ❌ 重新设置 Canvas 镜像异常: " + e.getMessage());
        }

        String mirrorState = mirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED
            ? "DISABLED" : "ENABLED";
        String cameraIcon = frontCamera ? "前置" : "后置";

        // 镜像模式日志：前置=ENABLED, 后置=AUTO
        String canvasMirrorDesc = !frontCamera ? "AUTO" : "ENABLED";
        // Canvas mirroring is left to the SDK default; only the encoder mirror changes here.
        Logger.i("[PrivateChat] 🔄 镜像设置: 摄像头=" + cameraIcon +
                 ", Canvas=" + canvasMirrorDesc + "(自己看" + (frontCamera ? "镜像" : "非镜像") + ")" +
                 ", 编码器=" + mirrorState + "(对方看非镜像)" +
                 " - " + trigger + " (结果: " + result + ")");

        if (result != 0) {
            Logger.e("[PrivateChat] ❌ 设置镜像模式失败，错误码: " + result);
        } else {
            Logger.i("[PrivateChat] ✅ 镜像模式设置成功，对方将看到非镜像的正常画面");
        }
    }

    /**
     * 重新加入目标频道
     */
    public final void rejoinTargetChannel() {
        // Queued 100 ms after rejoinChannel. It checks the channel state again before joining, and
        // a null channelManager throws here and reaches the catch below.
        try {
            // 🚨 PKV2-FIX: 增加幂等性检查，避免重复调用joinMainChannel
            // 在异步回调中检查当前频道是否已经是目标频道，避免重复加入
            String currentChannelId = channelManager.getMainChannelId();
            boolean isCurrentlyConnected = channelManager.isMainChannelJoined();

            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟回调检查频道状态");
            Logger.info("PKV2-FIX: [PrivateChat]   - 当前频道ID: " + currentChannelId);
            Logger.info("PKV2-FIX: [PrivateChat]   - 目标频道ID: " + channelName);
            Logger.info("PKV2-FIX: [PrivateChat]   - 已加入状态: " + isCurrentlyConnected);
            
            // 如果已经连接到目标频道，则无需再次加入
            if (isCurrentlyConnected && channelName != null && channelName.equals(currentChannelId)) {
                // Already in the target channel, so the join is skipped and the guard cleared.
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 延迟检查发现频道已连接，无需重新加入");
                Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 避免重复调用joinMainChannel，保护已成功的mainChannel对象");
                // 重置状态标记
                joining = false;
                return;
            }
            
            // 双重检查：避免与其他逻辑冲突
            if (channelManager.isMainChannelJoined() && 
                channelName.equals(channelManager.getMainChannelId())) {
                Logger.info("ℹ️ 频道仍然连接中，无需重新加入");
                return;
            }
            
            Logger.info("🎯 需要加入频道: " + channelName);
            
            // 使用保存的token和channelId2重新加入频道
            int result = channelManager.joinMainChannel(
                token, 
                channelName, 
                localUid,
                ChannelInfo.ChannelRole.BROADCASTER
            );
            
            // A result of 0 sets play mode 7; -17 is logged as a rejected join; any other code is
            // only logged.
            if (result == 0) {
                Logger.info("✅ 重新加入频道成功");
                // 🎯 设置播放模式，确保新加入的频道状态正确
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    Logger.info("🎯 重新加入后设置播放模式为私聊模式");
                    // 7：私聊播放模式
                    playerManager.setPlayMode(7);
                }
            } else if (result == -17) {
                // ERR_JOIN_CHANNEL_REJECTED：频道加入被拒绝，停止重试
                Logger.error("❌ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED");
                Logger.error("❌ 原因可能：token过期、频道参数错误、或网络问题");
                Logger.error("❌ 私聊模式启动失败，请检查token和网络连接");
                
                // 不再重试，等待下次开关私聊时重新尝试
                joining = false;
            } else {
                Logger.error("❌ 重新加入频道失败: " + result);
            }
            // The guard is cleared after every result, so a later rejoinChannel can try again.
            joining = false;
        } catch (Exception e) {
            Logger.exception("❌ 重新加入频道异常", e);
            // 异常情况也要清除标记，允许下次重试
            joining = false;
            Logger.debug("🔄 异常情况清除频道加入状态标记");
        }
    }

    /**
     * 设置视频可见性
     * 控制本地视频和远程视频的显示状态
     */
    public void setVideoVisibility(boolean localVisible, boolean remoteVisible) {
        Logger.info("👁️ 设置视频可见性 - 本地: " + localVisible + ", 远程: " + remoteVisible);
        
        try {
            // 通过当前PlayerLayoutContainer实例设置视频可见性
            // 使用存储的当前实例，不创建新实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            // Visibility is passed through to the current container instance; without one, this
            // only logs.
            if (container != null) {
                container.setVideoVisibility(localVisible, remoteVisible);
                Logger.info("✅ 视频可见性设置已传递到布局容器");
            } else {
                Logger.warn("⚠️ PlayerLayoutContainer实例为空，无法设置视频可见性");
            }
        } catch (Exception e) {
            Logger.error("❌ 设置视频可见性失败: " + e.getMessage());
        }
    }

    /**
     * 转发首帧回调
     */
    public final void forwardCallback(String eventType, Object data) {
        // The event type is ignored, since only firstFrame events are registered to reach here.
        handleFirstFrameEvent(data);
    }

    /**
     * 设置是否等待小窗首帧；关闭时取消延迟显示
     */
    public void setRemoteVisible(boolean show) {
        // Sets whether the small window waits for its first frame; false also cancels a queued
        // fallback show.
        waitingForSmallWindowFirstFrame = show;
        if (!show) {
            cancelDelayedShow();
        }
    }

    /**
     * 延迟保底：若远端用户已加入，则执行绑定到大窗
     */
    public final void bindFallbackVideo(int finalTargetUid) {
        // Runs 500 ms after applyVideoArgs and reads remoteUserJoined again, so a join that
        // happened meanwhile still gets remote video bound to the main view.
        if (remoteUserJoined && finalTargetUid != 0) {
            // 用户已成功加入，执行保底绑定
            Logger.info("PKV2-FIX: [PrivateChat] 🔄 延迟保底：用户已加入，执行保底绑定");
            Logger.info("PKV2-FIX: [PrivateChat]   - finalTargetUid: " + finalTargetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + remoteUserJoined);
            VideoViewManager videoViewManager = VideoViewManager.getInstance();
            if (videoViewManager != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🎯 执行保底绑定→大窗");
                showRemoteVideo(videoViewManager, finalTargetUid);
            } else {
                Logger.error("PKV2-E: [PrivateChat] ❌ 保底绑定失败：VideoViewManager为空");
            }
        } else {
            // 用户仍未加入，放弃本次保底绑定
            Logger.warn("PKV2-W: [PrivateChat] ⏱️ 延迟保底：用户仍未加入（targetUid=" + finalTargetUid + ", isRemoteUserJoined=" + remoteUserJoined + "），放弃保底绑定");
        }
    }

    /**
     * 设置本地视频(预览)到主视图
     */
    public final void setupLocalVideoToMainView(VideoViewManager videoViewManager) {
        // Binds the local camera to the main view. Camera state is read once here, and if the
        // Surface is not ready the binding waits for a Surface callback, with a 200 ms timeout as
        // a backstop.
        try {
            // 🔍 检查用户摄像头状态，决定是否显示本地视频
            ChannelManager channelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            // This local variable hides the channelManager field and falls back to getInstance();
            // with neither, the camera counts as on.
            boolean isUserCameraOn = true; // 默认开启
            if (channelManager != null) {
                isUserCameraOn = channelManager.isVideoEnabled();
            }
            
            Logger.info("[PrivateChat] 📺 设置本地视频到大窗口，用户摄像头状态: " + isUserCameraOn);
            
            // 获取主视图TextureView
            TextureView mainTextureView = videoViewManager.getMainTextureView();
            // A missing main view ends the method without any binding.
            if (mainTextureView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }
            
            // Surface生命周期防护：确保Surface已准备好
            if (!mainTextureView.isAvailable()) {
                Logger.warn("[PrivateChat] ⚠️ 主窗口Surface未准备好，注册监听器等待Surface可用后再设置Canvas");
                
                // 设置状态，防止重复绑定和重复设置
                bindingGuard.set(true);
                // bindingGuard marks a pending wait and canvasSet starts false, so the Surface
                // callback and the timeout can race and only the first to claim canvasSet binds.
                canvasSet.set(false);
                
                // 记录TextureView的hashCode，用于检测重复或不匹配
                final int originalHashCode = mainTextureView.hashCode();
                // 注册SurfaceTextureListener等待Surface可用
                final boolean isUserCameraOnFinal = isUserCameraOn;
                // This listener replaces any existing listener on the main view.
                mainTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                    // 在主线程执行本地视频设置
                    public final void setupOnMainThread(VideoViewManager manager, boolean cameraOn) {
                        // Runs the actual binding through setupLocalVideoCanvas with the camera
                        // state captured earlier.
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 主线程执行setupLocalVideoToMainViewInternal");
                        PrivateChatController.callApplyVideoViewState(PrivateChatController.this, manager, cameraOn);
                    }

                    @Override
                    public void onSurfaceTextureAvailable(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface, int width, int height) {
                        // The compare-and-set makes this callback bind only if the timeout has not
                        // already claimed canvasSet.
                        if (PrivateChatController.getCanvasSetFlag(PrivateChatController.this).compareAndSet(false, true)) {
                            Logger.info("PKV2-DIAG: [PrivateChat] ✅ 主窗口Surface已准备好 (" + width + "x" + height + ")，开始设置本地视频Canvas");
                            Logger.info("PKV2-DIAG: [PrivateChat] 🎯 Surface回调成功，即将设置本地视频推流");
                            
                            // 清除绑定标志
                            PrivateChatController.getBindingGuardFlag(PrivateChatController.this).set(false);
                            
                            // 清除SurfaceTextureListener，避免重复回调
                            mainTextureView.setSurfaceTextureListener(null);
                            
                            // 在主线程执行完整的本地视频设置流程
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                                // Binding is posted, so it runs after the Surface callback
                                // returns.
                                setupOnMainThread(videoViewManager, isUserCameraOnFinal);
                            });
                        } else {
                            Logger.info("PKV2-DIAG: [PrivateChat] ⏭️ Canvas已被设置，跳过SurfaceTextureListener回调");
                        }
                    }
                    
                    @Override
                    public boolean onSurfaceTextureDestroyed(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface) {
                        Logger.info("[PrivateChat] 主窗口Surface已销毁");
                        // 清除绑定状态
                        PrivateChatController.getBindingGuardFlag(PrivateChatController.this).set(false);
                        // Only the guard is cleared on destruction; canvasSet stays as it was.
                        return true;
                    }
                    
                    @Override
                    public void onSurfaceTextureSizeChanged(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface, int width, int height) {
                        Logger.info("[PrivateChat] 主窗口Surface尺寸变化: " + width + "x" + height);
                    }
                    
                    @Override
                    public void onSurfaceTextureUpdated(@androidx.annotation.NonNull android.graphics.SurfaceTexture surface) {
                        // 不需要处理
                    }
                });
                
                // 加保险：用Handler延迟200ms兜底，确保Canvas设置不会永久丢失
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    // After 200 ms, checkSetupTimeout binds anyway if the callback has not run and
                    // the situation is unchanged.
                    checkSetupTimeout(videoViewManager, originalHashCode, isUserCameraOnFinal);
                }, 200);
                
                // 直接返回，等待Surface可用
                return;
            }
            
            // 主窗口Surface已准备好：清除绑定标志并标记Canvas已设置
            bindingGuard.set(false);
            // The Surface is ready, so both flags are put in their final state before binding
            // directly.
            canvasSet.set(true);
            
            // Surface已准备好，立即设置Canvas
            setupLocalVideoCanvas(videoViewManager, isUserCameraOn);
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置本地视频到大窗口异常: " + e.getMessage());
        }
    }

    /**
     * 延迟一拍再应用一次视频可见性（避免覆盖时序）
     */
    public final void reapplyVisibility(PlayerLayoutContainer container) {
        try {
            // 重新应用当前状态的可见性（使用一体化参数状态）
            ChannelManager channelManager = getPreview();
            boolean isUserCameraOn = true; // 默认开启
            if (channelManager != null) {
                isUserCameraOn = channelManager.isVideoEnabled();
            }
            // Local state comes from the preview manager and remote state from remoteCameraOn,
            // both read when this delayed task runs.
            boolean isRemoteEnabled = getRemoteCameraOn();
            
            Logger.info("PKV2-FIX: [PrivateChat] 🛡️ 一体化参数设置后延迟重新应用视频可见性 - 本地:" + isUserCameraOn + " 远端:" + isRemoteEnabled);
            // Runs 300 ms after applyVideoArgs, so this pass comes after the container's own
            // visibility changes.
            container.setVideoVisibility(isUserCameraOn, isRemoteEnabled);
        } catch (Exception e) {
            Logger.warn("PKV2-W: [PrivateChat] 延迟重新应用视频可见性异常: " + e.getMessage());
        }
    }

    /**
     * 设置本地视频Canvas（可在Surface准备好后重试）
     */
    public final void setupLocalVideoCanvas(VideoViewManager videoViewManager, boolean isUserCameraOn) {
        try {
            // 获取主视图TextureView
            View mainTextureView = videoViewManager.getMainTextureView();
            // A missing main view ends the method with no engine call.
            if (mainTextureView == null) {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置本地视频");
                return;
            }
            
            // 使用ChannelManager的RtcEngine设置本地视频到大窗口
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                // A camera that is on gets a real canvas and a preview start; one that is off gets
                // a null canvas, and the view is hidden but keeps its space.
                if (isUserCameraOn) {
                    // ✅ 用户摄像头开启：正常设置本地视频画布
                    Logger.info("[PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");
                    
                    // uid 0 in a VideoCanvas refers to the local user.
                    VideoCanvas localCanvas = new VideoCanvas(
                        mainTextureView, 
                        io.agora.rtc2.Constants.RENDER_MODE_HIDDEN, 
                        0 // 本地用户uid
                    );
                
                // 设置本地视频到大窗口，确保在最上层显示
                int setupResult = channelManager.getRtcEngine().setupLocalVideo(localCanvas);
                
                // 启动本地视频预览
                int startPreviewResult = channelManager.getRtcEngine().startPreview();
                    
                    // The view is raised only when both engine calls return 0; any failure is only
                    // logged and the view is left as it was.
                    if (setupResult == 0 && startPreviewResult == 0) {
                        mainTextureView.setVisibility(View.VISIBLE);
                        mainTextureView.setZ(10.0f); // 确保在最上层
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 本地视频设置到大窗口成功 - setupLocalVideo: " + setupResult + ", startPreview: " + startPreviewResult);
                        // 输出本地推流状态
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 本地视频推流状态: 已启动，对方应该能看到我方画面");
                        Logger.info("PKV2-DIAG: [PrivateChat] 📊 视频参数: TextureView可见=" + (mainTextureView.getVisibility() == View.VISIBLE) + 
                                ", Width=" + mainTextureView.getWidth() + ", Height=" + mainTextureView.getHeight());
                    } else {
                        Logger.error("PKV2-DIAG: [PrivateChat] ❌ 本地视频设置失败 - setupLocalVideo: " + setupResult + ", startPreview: " + startPreviewResult);
                        Logger.error("PKV2-DIAG: [PrivateChat] ⚠️ 对方可能看不到我方画面！");
                    }
                } else {
                    // 🚫 用户摄像头关闭：设置Canvas为空，不显示本地视频画面
                    Logger.info("[PrivateChat] 🚫 用户摄像头关闭，设置空画布");
                    
                    // 设置Canvas的view为null，不渲染本地视频
                    VideoCanvas emptyCanvas = new VideoCanvas(
                        null,  // view设置为null，不渲染到任何TextureView
                        io.agora.rtc2.Constants.RENDER_MODE_HIDDEN, 
                        0 // 本地用户uid
                    );
                    
                    // A null view detaches local rendering while capture settings stay unchanged.
                    int setupResult = channelManager.getRtcEngine().setupLocalVideo(emptyCanvas);
                    
                    // 隐藏TextureView，不显示任何画面
                    mainTextureView.setVisibility(View.INVISIBLE); // 保持占位但不可见
                    
                    Logger.info("[PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + setupResult);
                }
            } else {
                Logger.error("[PrivateChat] ❌ ChannelManager或RTC引擎为空，无法设置本地视频");
            }
            
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置本地视频到大窗口内部异常: " + e.getMessage());
        }
    }

    /**
     * 检查Surface准备超时，防止Canvas永久丢失
     */
    public final void checkSetupTimeout(VideoViewManager videoViewManager, int expectedHashCode, boolean isUserCameraOn) {
        // 检查是否仍在等待状态
        if (!bindingGuard.get()) {
            // The callback already bound, or the Surface was destroyed, so the guard is no longer
            // set and nothing is done.
            Logger.info("[PrivateChat] ⏭️ 超时检查：不在等待状态，跳过");
            return;
        }
        
        // 检查Canvas是否已设置
        if (!canvasSet.compareAndSet(false, true)) {
            // The callback already claimed canvasSet. Once this check has claimed it, a later
            // callback from the same listener finds it true and does nothing, even on the early
            // returns below.
            Logger.info("[PrivateChat] ⏭️ 超时检查：Canvas已被设置，跳过");
            return;
        }
        
        // 检查私聊和视频位置状态（可能在200ms内被改变）
        if (!privateChatActive) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：私聊已结束，跳过");
            bindingGuard.set(false);
            return;
        }
        
        // This path only applies while local is on the main view; if the position flipped during
        // the 200 ms, it stops.
        if (!videoPositionRight) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：视频位置已改变（不在右侧），跳过");
            bindingGuard.set(false);
            return;
        }
        
        // 检查TextureView是否仍然是原来的对象
        VideoViewManager currentManager = videoViewManager;
        TextureView currentView = currentManager.getMainTextureView();
        // The hash code from scheduling time identifies the view; a recreated main view makes this
        // check stop.
        if (currentView == null || currentView.hashCode() != expectedHashCode) {
            Logger.info("[PrivateChat] ⏭️ 超时检查：TextureView已变更，跳过");
            bindingGuard.set(false);
            return;
        }
        
        // From here the binding is forced even if the Surface is still unavailable.
        bindingGuard.set(false);
        
        // 清除监听器，避免在超时后继续收到SurfaceTexture回调
        currentView.setSurfaceTextureListener(null);
        
        // 检查Surface是否已准备好
        if (currentView.isAvailable()) {
            Logger.info("[PrivateChat] 🔄 超时检查：Surface已准备好，执行Canvas设置");
        } else {
            Logger.warn("[PrivateChat] ⚠️ 超时检查：Surface仍未准备好，尝试强制设置Canvas");
        }
        
        // 执行Canvas设置（传递isUserCameraOn参数）
        setupLocalVideoCanvas(videoViewManager, isUserCameraOn);
    }

    /**
     * 应用本地视频到小窗口
     * 
     * @param skipLayoutCheck 是否跳过布局检查（用于恢复摄像头时，避免触发applyLayout导致小窗显示）
     */
    public final void applyLocalVideoToSmallWindow(VideoViewManager viewManager, boolean skipLayoutCheck) {
        // Binds local video to the small window, first re-parenting the sub slot and the
        // TextureView's parent into the right container if needed. The binding waits for layout
        // when the view has zero size.
        try {
            Logger.info("PKV2-I: [PrivateChat] 🔍 开始设置本地视频到小窗口 (skipLayoutCheck=" + skipLayoutCheck + ")");
            
            // 检查布局容器是否准备好（仅在需要时执行）
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            
            // Layout is applied only when the right container is missing, has zero size or is not
            // VISIBLE, because applying it to a shown window could hide it. Restoring the camera
            // passes true to skip this.
            if (!skipLayoutCheck) {
                if (layoutContainer != null) {
                    // 检查右侧容器是否已有布局/尺寸，若已显示或已有尺寸则不再重复应用布局，避免隐藏小窗
                    View rightVideoContainer = layoutContainer.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int rightWidth = rightVideoContainer.getWidth();
                        int rightHeight = rightVideoContainer.getHeight();
                        int rightVisibility = rightVideoContainer.getVisibility();
                        // For example, a container measured at 546x924 and VISIBLE skips
                        // applyLayout; a 0x0 or GONE one triggers it.
                        if (rightWidth <= 0 || rightHeight <= 0 || rightVisibility != View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] 🔍 布局未应用，需要应用布局");
                            applyLayout();
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] 🔍 布局已应用，跳过布局应用，避免隐藏小窗");
                        }
                    } else {
                        Logger.info("PKV2-I: [PrivateChat] 🔍 右侧容器为空，需要应用布局");
                        applyLayout();
                    }
                } else {
                    Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器为空，需要应用布局");
                    applyLayout();
                }
            } else {
                Logger.info("PKV2-I: [PrivateChat] 🔍 跳过布局检查（恢复摄像头），直接设置Canvas");
            }
            
            // 确保副槽位容器位于右侧容器中
            if (layoutContainer != null) {
                try {
                    VideoViewSlot subSlotForFix = viewManager.getValidSubSlot();
                    if (subSlotForFix != null) {
                        // 检查副槽位容器是否已添加到右侧容器
                        View subSlotContainer = subSlotForFix.getContainer();
                        if (subSlotContainer != null) {
                            FrameLayout rightContainer = layoutContainer.getRightVideoContainer();
                            // The sub slot container is moved under the right container when it
                            // has a different parent, removing it from the old one first.
                            if (rightContainer != null && subSlotContainer.getParent() != rightContainer) {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位容器不在右侧容器中，父容器: " + (subSlotContainer.getParent() != null ? subSlotContainer.getParent().getClass().getSimpleName() : "null"));
                                Logger.warn("PKV2-W: [PrivateChat] 🔧 开始确保副槽位容器添加到右侧容器");
                                // 如果父容器不为空，先移除
                                if (subSlotContainer.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) subSlotContainer.getParent()).removeView(subSlotContainer);
                                    Logger.info("PKV2-I: [PrivateChat] 🔧 从旧父容器移除副槽位");
                                }
                                // 添加到右侧容器
                                rightContainer.addView(subSlotContainer, new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT
                                ));
                                // The relayout is posted so it runs after the new child is
                                // attached.
                                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已添加到右侧容器");
                                // 刷新布局
                                rightContainer.post(() -> {
                                    rightContainer.requestLayout();
                                    Logger.info("PKV2-I: [PrivateChat] ✅ 右侧容器布局已刷新");
                                });
                            } else if (subSlotContainer.getParent() == rightContainer) {
                                Logger.info("PKV2-I: [PrivateChat] ✅ 副槽位容器已在右侧容器中");
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 检查副槽位容器位置异常: " + e.getMessage());
                }
            }
            
            // The small view used for the private-chat mode is the one the local stream is bound
            // to.
            TextureView textureView = viewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
            
            if (textureView != null) {
                Logger.info("PKV2-I: [PrivateChat] 📺 找到小窗口TextureView，开始设置本地视频");
                Logger.info("PKV2-I: [PrivateChat] 🔍 小窗口TextureView hashCode: " + textureView.hashCode());
                Logger.info("PKV2-I: [PrivateChat] TextureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());
                Logger.info("PKV2-I: [PrivateChat] TextureView可见性: " + visibilityName(textureView.getVisibility()));
                
                // 验证TextureView的父容器是否存在且可见
                ViewParent parent = textureView.getParent();
                // The TextureView's own parent, not the TextureView itself, is expected to sit
                // directly under the right container, and it is moved there if not.
                if (parent instanceof ViewGroup) {
                    ViewGroup parentGroup = (ViewGroup) parent;
                    Logger.info("PKV2-I: [PrivateChat] 🔍 TextureView父容器: " + parentGroup.getClass().getSimpleName() + 
                        " 可见性=" + visibilityName(parentGroup.getVisibility()) +
                        " 尺寸=" + parentGroup.getWidth() + "x" + parentGroup.getHeight());
                    
                    // 私聊小窗口TextureView的父容器应该位于右侧容器中
                    ViewParent grandParent = parentGroup.getParent();
                    // Only logs; visibility is left to other code once layout has completed.
                    if (layoutContainer != null) {
                        ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                        if (grandParent != rightContainer && rightContainer != null) {
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ TextureView的父容器不在右侧容器中，父容器: " + (grandParent != null ? grandParent.getClass().getSimpleName() : "null"));
                            // 如果父容器不为空，先移除
                            if (grandParent != null && grandParent instanceof ViewGroup) {
                                ((ViewGroup) grandParent).removeView(parentGroup);
                            }
                            // 添加到右侧容器
                            rightContainer.addView(parentGroup, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            ));
                            Logger.info("PKV2-I: [PrivateChat] ✅ TextureView的父容器已添加到右侧容器");
                        }
                    }
                }
                
                // 验证布局容器状态（不强制设置可见性）
                if (layoutContainer != null) {
                    ViewGroup rightContainer = layoutContainer.getRightVideoContainer();
                    if (rightContainer != null) {
                        int width = rightContainer.getWidth();
                        int height = rightContainer.getHeight();
                        int visibility = rightContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器状态: 可见性=" + visibilityName(visibility) + ", 尺寸=" + width + "x" + height);
                        
                        // Both sizes positive and VISIBLE is treated as a finished layout.
                        if (width > 0 && height > 0 && visibility == View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成，可见性将由 showSmallWindowWithBorder() 统一控制");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成，不设置可见性，等待布局完成后再显示");
                        }
                    }
                }
                
                // 检查TextureView尺寸，如果为0则添加布局监听器等待布局完成
                if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
                    // With zero size, binding waits for a layout change with real dimensions, plus
                    // a 500 ms check as a backstop.
                    Logger.warn("PKV2-W: [PrivateChat] TextureView尺寸为0x0，添加布局监听器等待布局完成");
                    Logger.info("PKV2-I: [PrivateChat] ⏳ TextureView尺寸为0，等待布局完成，不设置可见性");
                    
                    // 添加布局监听器，在布局完成后设置Canvas
                    final View.OnLayoutChangeListener[] listenerHolder = new View.OnLayoutChangeListener[1];
                    // The holder array lets the listener remove itself once it sees a positive
                    // size.
                    listenerHolder[0] = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Width and height come from the new bounds, for example left 0 and
                            // right 546 give 546.
                            int width = right - left;
                            int height = bottom - top;
                            
                            Logger.info("PKV2-I: [PrivateChat] 布局变化检测 - 新尺寸: " + width + "x" + height);
                            
                            if (width > 0 && height > 0) {
                                Logger.info("PKV2-I: [PrivateChat] ✅ TextureView布局完成，尺寸: " + width + "x" + height);
                                // 移除监听器，避免重复触发
                                textureView.removeOnLayoutChangeListener(listenerHolder[0]);
                                
                                Logger.info("PKV2-I: [PrivateChat] ✅ 布局完成，设置视频画布，可见性由 showSmallWindowWithBorder() 控制");
                                // Binding runs through setupTextureCanvas, which checks the
                                // Surface again.
                                callOnTextureViewCreated(PrivateChatController.this, textureView);
                            }
                        }
                    };
                    
                    // 添加布局监听器
                    textureView.addOnLayoutChangeListener(listenerHolder[0]);
                    
                    // 也添加延迟重试机制（500ms后检查，作为备用方案）
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // After 500 ms binding is attempted again only if the size is still zero;
                        // a listener that already fired leaves a real size, so this does nothing
                        // then.
                        retryCanvasIfSizeZero(textureView);
                    }, 500);
                    
                    // The rest of the method waits for the listener or the backstop.
                    return;
                }
                
                // Size is known here, so binding starts now; setupTextureCanvas may still wait for
                // the Surface.
                setupTextureCanvas(textureView);
                
                // 设置Canvas后，若副槽位alpha被降低则立即恢复
                try {
                    PlayerManager playerManager = PlayerManager.getInstance();
                    // Right after binding, a sub slot dimmed below 1.0 in play mode 7 is made
                    // opaque along with the right container.
                    if (playerManager != null && playerManager.getPlayMode() == 7) {
                        VideoViewSlot subSlot = viewManager.getValidSubSlot();
                        if (subSlot != null && subSlot.isVisible()) {
                            float currentAlpha = subSlot.getContainer().getAlpha();
                            if (currentAlpha < 1.0f) {
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 设置Canvas后，立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                                
                                // 立即恢复alpha
                                subSlot.setContainerAlpha(1.0f);
                                
                                subSlot.onFirstFrameReceived();
                                
                                // 同时恢复容器alpha
                                if (layoutContainer != null) {
                                    View rightContainer = layoutContainer.getRightVideoContainer();
                                    if (rightContainer != null) {
                                        float containerAlpha = rightContainer.getAlpha();
                                        if (containerAlpha < 1.0f) {
                                            rightContainer.setAlpha(1.0f);
                                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 同时恢复容器alpha: " + containerAlpha + " → 1.0");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] 设置Canvas后恢复alpha异常: " + e.getMessage());
                }
                
                // 最终状态验证
                boolean available = textureView.isAvailable();
                // Only logs; nothing below changes view state.
                int visibility = textureView.getVisibility();
                float alpha = textureView.getAlpha();
                Logger.info("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证 ==========");
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - Surface可用: " + available + ", 尺寸: " + textureView.getWidth() + "x" + textureView.getHeight() + ", 可见性: " + visibilityName(visibility) + ", Alpha: " + alpha);
                
                // 验证父容器状态
                ViewParent finalParent = textureView.getParent();
                if (finalParent instanceof View) {
                    View parentViewForLog = (View) finalParent;
                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 父容器状态 - 可见性: " + visibilityName(parentViewForLog.getVisibility()) + ", Alpha: " + parentViewForLog.getAlpha() + ", 尺寸: " + parentViewForLog.getWidth() + "x" + parentViewForLog.getHeight());
                }
                
                // 验证Canvas设置结果
                if (!available) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView的Surface未准备好，Canvas设置可能失败");
                }
                
                if (visibility != View.VISIBLE) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView不可见: " + visibilityName(visibility));
                }
                
                if (alpha < 1.0f) {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView alpha < 1.0: " + alpha);
                }
                
                Logger.info("PKV2-DEBUG: [PrivateChat] ========== 本地视频Canvas验证完成 ==========");
            } else {
                Logger.error("PKV2-E: [PrivateChat] ❌ 小窗口TextureView为空，无法设置本地视频");
                Logger.error("PKV2-E: [PrivateChat] 检查VideoViewManager状态和布局容器是否正确初始化");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置本地视频到小窗口异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 检查并重试Canvas设置（如果TextureView尺寸为0）
     * 用于处理延迟布局场景
     */
    public final void retryCanvasIfSizeZero(TextureView textureView) {
        // Forces a binding attempt when layout still has not given the view a size.
        // setupTextureCanvas may then add another layout listener if the Surface is available.
        if (textureView.getWidth() == 0 || textureView.getHeight() == 0) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 500ms后TextureView尺寸仍为0，强制重试设置Canvas");
            setupTextureCanvas(textureView);
        }
    }

    /**
     * 设置私聊视频配置
     * 设置播放模式为私聊模式
     * 设置视频编码配置(分辨率、帧率、镜像)
     * 继承预览模式的音视频状态并启动本地推流
     * 调用 setupCanvas() 和 applyInitialVideoVisibility()
     * 设置远程目标UID，调用 rejoinChannel()
     */
    public final void setupPrivateChatVideo() {
        // Configures the engine for the call: play mode, video module, encoder, capture and
        // publish state, audio, canvases, target uid and rejoin. It does nothing when no engine
        // exists.
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.error("❌ RTC引擎未初始化，无法设置视频");
            return;
        }

        try {
            Logger.info("🎥 配置私聊视频设置");

            // 设置播放模式
            PlayerManager playerManager = PlayerManager.getInstance();
            // Play mode 7 is set first so the binding code that checks for it sees the call's
            // mode.
            if (playerManager != null) {
                Logger.info("🎯 设置播放模式为私聊模式");
                // The file's own comments treat 7 as the private-chat mode and 8 as the preview
                // mode.
                playerManager.setPlayMode(7); // 私聊模式
            }

            // 启用视频模块
            channelManager.getRtcEngine().enableVideo();

            // 🔑 镜像模式：前置=MIRROR_MODE_ENABLED（让对方看到非镜像=真实人脸）
            // 后置=MIRROR_MODE_DISABLED（后置本来就不需要镜像）
            VideoEncoderConfiguration.MIRROR_MODE_TYPE encoderMirrorMode = frontCamera
                    ? VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED  // 前置：启用编码器镜像，对方直接看到非镜像
                    : VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED; // 后置：不需要镜像

            // 设置分辨率、帧率、镜像等视频编码配置
            VideoEncoderConfiguration videoEncoderConfig = new VideoEncoderConfiguration(
                    new VideoEncoderConfiguration.VideoDimensions(
                            encoderWidth, videoHeight
                    ),
                    VideoEncoderConfiguration.FRAME_RATE.valueOf("FRAME_RATE_FPS_" + frameRate),
                    VideoEncoderConfiguration.STANDARD_BITRATE,
                    VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, encoderMirrorMode
            );
            // The encoder uses STANDARD_BITRATE here, unlike the bitrate 0 passed by the later
            // mirror updates.
            int result = channelManager.getRtcEngine().setVideoEncoderConfiguration(videoEncoderConfig);
            Logger.info(
                    "🎥 私聊初始化 - 摄像头=" + (frontCamera ? "前置" : "后置") +
                            ", 编码器=" + (encoderMirrorMode == VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED ? "ENABLED" : "DISABLED") +
                            " (对方将看到非镜像), 结果: " + result
            );

            // 启动本地视频推流
            boolean videoEnabled = channelManager.isVideoEnabled();
            // Capture follows the preview's camera state, so a camera turned off in preview stays
            // off in the call.
            Logger.info("🔄 继承预览模式视频状态: " + videoEnabled + " (true=开启, false=关闭)");

            // 检查应用是否在后台，如果是则先mute视频流
            boolean inBackground = FlutterPlayerPlugin.isInBackground();
            Logger.info("PKV2-I: [PrivateChat] 🔍 检查应用后台状态: " + (inBackground ? "后台" : "前台"));
            // In the background the video stream is muted before capture settings change, so
            // nothing is sent while the app is hidden.
            if (inBackground) {
                channelManager.getRtcEngine().muteLocalVideoStream(true);
                Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，预先mute视频流");
            }

            // enableLocalVideo follows the preview state, and its result is only logged.
            Logger.info("PKV2-DIAG: [PrivateChat] 📹 enableLocalVideo(" + videoEnabled + ") 结果: "
                    + channelManager.getRtcEngine().enableLocalVideo(videoEnabled));
            // Preview and publishing start only when the camera is on.
            if (videoEnabled) {
                Logger.info("PKV2-DIAG: [PrivateChat] 🎥 视频开启状态，启动预览推流 - startPreview()结果: "
                        + channelManager.getRtcEngine().startPreview());

                // 直接更新RTC频道媒体选项，启用视频轨道和音频轨道推流
                if (inBackground) {
                    // 即使视频开关打开，也暂停发布
                    channelManager.getRtcEngine().muteLocalVideoStream(true);
                    Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，再次确认mute视频流");
                } else {
                    // In the foreground, camera and microphone tracks are published and the stream
                    // unmuted; a failure here is logged and setup continues.
                    try {
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true; // 启用相机视频轨道
                        options.publishMicrophoneTrack = true; // 启用麦克风音频轨道
                        int updateResult = channelManager.getRtcEngine().updateChannelMediaOptions(options);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 确保视频轨道发布 - updateChannelMediaOptions(publishCameraTrack=true)结果: " + updateResult);

                        // 取消静音本地视频流
                        int unmuteResult = channelManager.getRtcEngine().muteLocalVideoStream(false);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📡 取消静音视频流 - muteLocalVideoStream(false)结果: " + unmuteResult);
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 本地视频推流已启动，对方应该能看到我方画面");
                    } catch (Exception e) {
                        Logger.warn("PKV2-W: [PrivateChat] 更新频道媒体选项时异常: " + e.getMessage());
                        // 不影响其他流程，继续执行
                    }
                }
            } else {
                Logger.info("🎥 视频关闭状态，不启动预览推流");
            }

            // 麦克风状态继承预览模式
            boolean audioEnabled = channelManager.isAudioEnabled();
            Logger.info("🔄 继承预览模式音频状态: " + audioEnabled + " (true=开启, false=关闭)");
            // Local audio follows the preview microphone state.
            channelManager.getRtcEngine().enableLocalAudio(audioEnabled);

            // VideoView已存在时直接设置画布，否则延迟重试
            if (playerManager != null && playerManager.getVideoView() != null) {
                // With a VideoView present, canvases are bound now and initial visibility applied.
                Logger.info("PKV2-I: [PrivateChat] VideoView已创建，立即设置视频画布");
                setupCanvas();
                applyInitialVideoVisibility();
            } else {
                Logger.info("PKV2-I: [PrivateChat] VideoView未创建，延迟重试设置视频画布");
                // Without one, binding is retried at 500 ms and again at 1000 ms through
                // retryAttachVideoView and retryShowVideoView.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> retryAttachVideoView(), 500L);
            }

            // The player gets the target uid after canvas work starts.
            setRemoteTargetUid();

            // If the earlier join already shows the main channel joined with the same id,
            // rejoinChannel only reapplies play mode 7.
            rejoinChannel();
            Logger.info("✅ 私聊视频配置完成");
        } catch (Exception e) {
            Logger.exception("❌ 设置私聊视频配置失败", e);
        }
    }

    /**
     * 应用布局参数到PlayerLayoutContainer
     */
    public final void applyLayoutParams() {
        // Pushes saved small-window sizes to a container and moves the window to its final spot
        // before layout is verified. The container comes from the current instance, or else from
        // the player's VideoView.
        try {
            Logger.info("PKV2-I: [PrivateChat] 🎯 开始应用私聊布局参数到容器");
            Logger.info("PKV2-I: [PrivateChat] 参数详情: 小窗口=" + smallWidth + "x" + smallHeight + "px, 位置=top:" + rightViewTop + "px,right:" + rightViewPos + "px");

            // 第一种方式：直接获取PlayerLayoutContainer实例
            PlayerLayoutContainer containerInstance = PlayerLayoutContainer.getCurrentInstance();

            // 第二种方式：通过PlayerManager获取PlayerLayoutContainer
            if (containerInstance == null) {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    VideoView playerView = playerManager.getVideoView();
                    if (playerView != null) {
                        containerInstance = playerView.getLayoutContainer();
                    }
                }
            }
            PlayerLayoutContainer layoutContainer = containerInstance;

            if (layoutContainer != null) {
                Logger.info("PKV2-I: [PrivateChat] 找到布局容器，开始设置参数");

                // 设置所有参数（小窗宽度、高度、顶部位置、右侧距离）
                int rightDistance = rightViewPos;
                // The container gets pixel values saved earlier by applyLayoutParams(Map) or
                // applyVideoArgs.
                layoutContainer.setSmallWindowParams(smallWidth, smallHeight, rightViewTop, rightDistance);

                // 在应用布局前，先设置小窗口位置
                // 避免小窗口从不可见位置瞬间跳到目标位置的闪烁问题
                View rightVideoContainer = layoutContainer.getRightVideoContainer();
                // The window is placed in advance only before the container enters private-chat
                // mode, so it does not move through other positions.
                if (rightVideoContainer != null && layoutContainer.getCurrentMode() != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                    Logger.info("PKV2-I: [PrivateChat] 🎯 在applyLayoutParams前提前设置小窗口位置，避免闪烁");

                    // 获取容器宽度，计算小窗口目标位置
                    int containerWidth = layoutContainer.getWidth();
                    if (containerWidth > 0) {
                        float targetRight = rightViewPos;
                        float targetTop = rightViewTop;
                        // For example, a 1080 px container, a 546 px window and a 60 px offset
                        // give X = 474.
                        float targetX = containerWidth - smallWidth - targetRight;
                        float targetY = targetTop;

                        rightVideoContainer.setX(targetX);
                        rightVideoContainer.setY(targetY);

                        Logger.info("PKV2-I: [PrivateChat] ✅ 预设小窗口位置: X=" + targetX + ", Y=" + targetY);
                    } else {
                        // 容器尺寸无效，将小窗口移到屏幕外避免闪现
                        int widthPixels = layoutContainer.getContext().getResources().getDisplayMetrics().widthPixels;
                        // With no measured width, the window is parked one screen width to the
                        // right, which puts it off-screen until layout places it.
                        rightVideoContainer.setX(widthPixels);
                        Logger.warn("PKV2-W: [PrivateChat] 容器宽度为0，小窗口临时移到屏幕外: X=" + widthPixels + "，避免在左上角闪现");
                    }
                }

                Logger.info("PKV2-I: [PrivateChat] 布局参数已设置，开始应用布局");

                // 应用布局调整（小窗口位置已经预设好了）
                layoutContainer.verifyAndFixLayout();
                Logger.info("PKV2-I: [PrivateChat] ✅ 私聊布局参数应用成功");
            } else {
                Logger.warn("🎯 无法获取布局容器（VideoView可能还未创建），参数已保存，稍后应用");
            }
        } catch (Exception e) {
            Logger.error("🎯 应用布局参数失败: " + e.getMessage());
        }
    }

    /**
     * 第二次延迟重试：检查VideoView是否创建成功，然后设置视频画布
     */
    public final void retryShowVideoView() {
        // Second and last retry, 500 ms after the first; if the VideoView is still missing, it
        // only logs.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getVideoView() != null) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 第二次延迟重试：VideoView已创建，现在设置视频画布");
            setupCanvas();
            applyInitialVideoVisibility(); // 初始化可见性
        } else {
            Logger.error("PKV2-E: [PrivateChat] ❌ 延迟重试失败：VideoView仍未创建，请检查VideoView初始化流程");
        }
    }

    /**
     * 设置远程视频目标UID
     */
    public final void setRemoteTargetUid() {
        try {
            // Passes targetUid to the player; a missing player logs and returns.
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("❌ PlayerManager实例为null，无法设置远程目标UID");
                return;
            }
            Logger.info("🎯 设置远程目标UID: " + targetUid);
            playerManager.setTargetRemoteUid(targetUid);
            Logger.info("✅ 远程目标UID设置成功");
        } catch (Exception e) {
            Logger.exception("❌ 设置远程目标UID异常", e);
        }
    }

    /**
     * 取消延迟显示小窗的回调
     * 防止延迟回调在错误状态下执行
     */
    public final void cancelDelayedShow() {
        // Only a queued fallback is cancelled; after onDelayedShow has run, both fields are null
        // and nothing happens.
        if (mainHandler != null && pendingRunnable != null) {
            // removeCallbacks drops the queued runnable so it cannot run later.
            mainHandler.removeCallbacks(pendingRunnable);
            mainHandler = null;
            pendingRunnable = null;
            delayedShowPending = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 已取消延迟显示小窗的回调");
        }
    }

    /**
     * 延迟重试：检查VideoView是否创建成功，然后设置视频画布
     */
    public final void retryAttachVideoView() {
        // First retry, 500 ms after setupPrivateChatVideo; on failure it queues one more attempt.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null && playerManager.getVideoView() != null) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 延迟重试：VideoView已创建，现在设置视频画布");
            setupCanvas();
            applyInitialVideoVisibility(); // 初始化可见性
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 延迟重试：VideoView仍未创建，继续等待");
            // 再等待一次后进行第二次重试
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> retryShowVideoView(), 500L);
        }
    }

    /**
     * 设置远程视频显示到大窗口
     * 先将本地视频移到小窗口，再设置远程视频到大窗口
     */
    public final void showRemoteVideo(VideoViewManager videoViewManager, int uid) {
        // Binds remote video to the main view, first moving local video to the small window when
        // needed. The preview path hides and clears the main view before the move and binds remote
        // 200 ms later.
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + uid + "到大窗口，远程摄像头状态: " + remoteCameraOn);

            // A missing main view ends the method before any state changes.
            View mainTextureView = videoViewManager.getMainTextureView();
            if (mainTextureView != null) {
                Logger.info("PKV2-I: [PrivateChat] 🔍 大窗口TextureView hashCode: " + mainTextureView.hashCode());
                if (!fromPreviewMode) {
                    // === 互关模式进入逻辑 ===
                    if (videoPositionRight) {
                        // Local is still on the main view, so it is moved to the small window, the
                        // position reset to false, and remote bound 100 ms later.
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到本地视频位置配置错误（应该在左侧小窗口），开始迁移");

                        // 迁移本地视频到小窗口
                        Logger.info("PKV2-I: [PrivateChat] 🔄 迁移本地视频到小窗口");
                        applyLocalVideoToSmallWindow(videoViewManager, false);

                        // 本地视频现在在左侧小窗口
                        videoPositionRight = false;

                        // 同步映射标志到容器
                        PlayerLayoutContainer containerInstance = PlayerLayoutContainer.getCurrentInstance();
                        if (containerInstance != null) {
                            containerInstance.setVideoPositionRight(false);
                        }

                        // 延迟移动小窗口并设置远程视频到大窗口
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The delay gives the small-window binding time to take effect before
                        // remote takes over the main view.
                        handler.postDelayed(() -> setupRemoteVideoToMainView(videoViewManager, uid), 100L);
                        return;
                    } else {
                        // 本地视频位置正确（在左侧小窗口），直接设置远程视频到大窗口
                        setupRemoteVideoToMainViewInternal(videoViewManager, uid);
                        // Local is already in the small window, so remote is bound immediately.
                        return;
                    }
                } else {
                    // === 预览模式进入逻辑 ===
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，先清空主窗口本地视频Canvas，再迁移本地视频到小窗口，最后设置远程视频到大窗口");

                    // 清空主窗口本地视频Canvas
                    Logger.info("PKV2-I: [PrivateChat] 🔄 清空主窗口的本地视频Canvas");
                    try {
                        VideoCanvas nullCanvas = new VideoCanvas(
                                null,
                                VideoCanvas.RENDER_MODE_HIDDEN, 0
                        );
                        // The local canvas is emptied on the main view first so remote frames do
                        // not replace a live local preview there.
                        int result = channelManager.getRtcEngine().setupLocalVideo(nullCanvas);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 主窗口本地视频Canvas已清空 - setupLocalVideo: " + result);

                        // 隐藏主窗口TextureView，防止显示黑块
                        mainTextureView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] ❌ 清空主窗口本地视频Canvas失败: " + e.getMessage());
                    }

                    // 迁移本地视频到小窗口
                    Logger.info("PKV2-I: [PrivateChat] 🔄 迁移本地视频到小窗口");
                    // Local moves to the small window before the flags are reset.
                    applyLocalVideoToSmallWindow(videoViewManager, false);

                    // Clearing the preview flag makes later calls take the non-preview branch.
                    fromPreviewMode = false; // 清除预览模式标识
                    videoPositionRight = false; // 本地视频现在在左侧小窗口

                    // 同步映射标志到容器
                    PlayerLayoutContainer containerInstance = PlayerLayoutContainer.getCurrentInstance();
                    if (containerInstance != null) {
                        containerInstance.setVideoPositionRight(false);
                    }

                    // 延迟设置远程视频到大窗口
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Remote is bound after 200 ms, by which time the small-window binding has had
                    // time to settle.
                    handler.postDelayed(() -> setRemoteVideoOnMain(videoViewManager, uid), 200L);
                }
            } else {
                Logger.error("[PrivateChat] ❌ 主视图TextureView为空，无法设置远程视频");
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到大窗口异常: " + e.getMessage());
        }
    }

    /**
     * 检查并确保Canvas设置完成
     */
    public void checkCanvasSetup() {
        // Runs setupCanvas() again when binding looks unfinished, but only when the chat is
        // active, the components and TextureViews exist, and fewer than six attempts have been
        // made.
        Logger.info("PKV2-I: [PrivateChat] ========== 开始检查Canvas设置状态 ==========");
        
        long currentTime = System.currentTimeMillis();
        // -1 means setup never ran, which the freshness check below treats as stale.
        long timeSinceLastSetup = canvasSetupTime > 0 ? currentTime - canvasSetupTime : -1;
        
        Logger.info("PKV2-I: [PrivateChat] 当前状态: " + canvasState + 
                ", 最后设置时间: " + canvasSetupTime + " (" + timeSinceLastSetup + "ms前)" +
                ", 重试次数: " + canvasSetupAttempts);
        
        // 检查1: 私聊是否激活
        if (!privateChatActive) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ 私聊未激活，跳过Canvas设置检查");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（私聊未激活） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ 私聊已激活");
        
        // 检查2: Canvas状态是否已完成
        if (canvasState == CanvasState.SET_COMPLETE && 
            timeSinceLastSetup >= 0 && timeSinceLastSetup < 5000) {
            // For example, SET_COMPLETE from 3000 ms ago skips; from 6000 ms ago, or never timed,
            // runs setup again.
            Logger.info("PKV2-I: [PrivateChat] ✅ Canvas设置已完成（" + timeSinceLastSetup + "ms前），跳过检查");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（状态已完成） ==========");
            return;
        }
        
        Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas状态未完成或超过5秒: " + canvasState + 
                ", 时间差: " + timeSinceLastSetup + "ms");
        
        // 检查3: 必要组件是否就绪
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            // No engine, so setup would fail and is skipped without counting an attempt.
            Logger.warn("PKV2-W: [PrivateChat] ❌ ChannelManager或RTC引擎未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（RTC引擎未就绪） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ ChannelManager和RTC引擎已就绪");
        
        // No VideoView, so there is nothing to bind to yet.
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager == null || playerManager.getVideoView() == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoView未创建，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoView未创建） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoView已创建");
        
        // 检查4: Surface是否ready
        VideoViewManager videoViewManager = VideoViewManager.getInstance();
        // No view manager; the attempt is not counted.
        if (videoViewManager == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoViewManager未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoViewManager未就绪） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoViewManager已就绪");
        
        TextureView smallWindowTv = videoViewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
        TextureView mainWindowTv = videoViewManager.getMainTextureView();
        
        // Both views must exist, but their Surfaces may be unavailable; they are only logged.
        if (smallWindowTv == null || mainWindowTv == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ TextureView未就绪 - 小窗: " + 
                    (smallWindowTv != null ? "存在" : "null") +
                    ", 主窗: " + (mainWindowTv != null ? "存在" : "null"));
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（TextureView未就绪） ==========");
            return;
        }
        
        boolean smallSurfaceReady = smallWindowTv.isAvailable();
        boolean mainSurfaceReady = mainWindowTv.isAvailable();
        
        Logger.info("PKV2-I: [PrivateChat] ✅ TextureView已就绪 - 小窗Surface: " + 
                (smallSurfaceReady ? "可用" : "不可用") +
                ", 主窗Surface: " + (mainSurfaceReady ? "可用" : "不可用"));
        
        // 记录TextureView的详细状态
        Logger.info("PKV2-I: [PrivateChat] 📊 TextureView状态 - 小窗: " + 
                smallWindowTv.getWidth() + "x" + smallWindowTv.getHeight() + 
                ", 可见性: " + visibilityName(smallWindowTv.getVisibility()) +
                ", 主窗: " + mainWindowTv.getWidth() + "x" + mainWindowTv.getHeight() +
                ", 可见性: " + visibilityName(mainWindowTv.getVisibility()));
        
        // 所有条件满足，设置Canvas
        Logger.info("PKV2-FIX: [PrivateChat] 🔧 检测到Canvas设置未完成（状态=" + canvasState + "），立即补设");
        
        // 递增重试计数
        canvasSetupAttempts++;
        // Attempts are counted only after all readiness checks pass; the sixth call stops for good
        // until forceClearState or stopPrivateChat resets the counter.
        if (canvasSetupAttempts > 5) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas设置重试次数过多（" + canvasSetupAttempts + "），停止重试");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（重试次数过多） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行Canvas设置（重试次数: " + canvasSetupAttempts + "）");
        // setupCanvas() decides how to handle unavailable Surfaces.
        setupCanvas();
        
        Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（已执行设置） ==========");
    }

    /**
     * 设置远程视频到大窗口
     *
     * 设置远程视频到大窗口
     */
    public final void setRemoteVideoOnMain(VideoViewManager videoViewManager, int remoteUid) {
        Logger.info("PKV2-I: [PrivateChat] 🔄 设置远程视频到大窗口");
        // Called 200 ms after showRemoteVideo's preview path.
        setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
    }

    /**
     * 设置远程视频到大窗口；非UI线程调用时切换到主线程执行
     */
    public final void setupRemoteVideoToMainViewInternal(VideoViewManager viewManager, int uid) {
        // Binds remote video to the main view on the main thread; calls from other threads post
        // themselves and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger.w("PKV2-FIX: [PrivateChat] \u26a0\ufe0f setupRemoteVideoToMainViewInternal\u5728\u975eUI\u7ebf\u7a0b\u8c03\u7528(" + Thread.currentThread().getName() + ")\uff0c\u5207\u6362\u5230\u4e3b\u7ebf\u7a0b\u6267\u884c");
            new Handler(Looper.getMainLooper()).post(() -> setupRemoteVideoToMainViewInternal(viewManager, uid));
            return;
        }
        
        try {
            // A missing main view ends the method before any view state changes.
            TextureView mainView = viewManager.getMainTextureView();
            if (mainView == null) {
                Logger.e("[PrivateChat] \u274c \u4e3b\u89c6\u56feTextureView\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891");
                return;
            }
            
            // 设置前诊断TextureView状态
            Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d setupRemoteVideoToMainViewInternal\u5f00\u59cb - \u8bbe\u7f6e\u524dTextureView\u72b6\u6001:");
            Logger.i("PKV2-DIAG: [PrivateChat]   \u53ef\u89c1\u6027: " + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha() + ", Surface\u53ef\u7528: " + mainView.isAvailable() + ", \u5c3a\u5bf8: " + mainView.getWidth() + "x" + mainView.getHeight());
            
            // 隐藏CloudVideoView，避免遮挡Agora TextureView
            try {
                // Sibling views whose class names contain "TXCloud" or "CloudVideo" are hidden so
                // they do not cover the TextureView; a dimmed container is made opaque.
                ViewParent parent = mainView.getParent();
                if (parent instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) parent;
                    
                    // 隐藏容器中所有CloudVideoView
                    for (int i = 0; i < container.getChildCount(); i++) {
                        View child = container.getChildAt(i);
                        String childClass = child.getClass().getSimpleName();
                        if ((childClass.contains("TXCloud") || childClass.contains("CloudVideo"))
                                && child.getVisibility() != View.INVISIBLE) {
                            child.setVisibility(View.INVISIBLE);
                            Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u9690\u85cf\u4e3b\u69fd\u4f4d" + childClass + "(INVISIBLE)\uff0c\u907f\u514d\u906e\u6321Agora TextureView");
                        }
                    }
                    
                    if (container.getAlpha() < 1.0f) {
                        container.setAlpha(1.0f);
                        Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u4e3b\u69fd\u4f4d\u5bb9\u5668alpha\u6062\u590d\u4e3a1.0");
                    }
                }
            } catch (Exception e) {
                Logger.w("PKV2-W: [PrivateChat] \u9690\u85cfCloudVideoView\u5f02\u5e38: " + e.getMessage());
            }

            // The main view is forced visible, opaque and raised before binding, even when the
            // remote camera is off, in which case it is hidden again below.
            mainView.setVisibility(View.VISIBLE);
            mainView.setAlpha(1.0f);
            mainView.setZ(10f);
            Logger.i("PKV2-I: [PrivateChat] \ud83d\udd0d \u4e3b\u7a97\u53e3TextureView\u72b6\u6001 - \u53ef\u89c1\u6027: VISIBLE, alpha: 1.0, z: 10.0");
            Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8bbe\u7f6e\u540eTextureView\u72b6\u6001 - \u53ef\u89c1\u6027: " + visibilityName(mainView.getVisibility()) + ", alpha: " + mainView.getAlpha());
            
            // 根据远端摄像头状态决定画布设置
            if (remoteCameraOn) {
                Logger.i("[PrivateChat] \ud83c\udfa5 \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5f00\u542f\uff0c\u8bbe\u7f6e\u6b63\u5e38\u89c6\u9891\u753b\u5e03");

                // 检查TextureView的Surface是否准备好，未准备好则监听等待
                boolean surfaceAvailable = mainView.isAvailable();
                Logger.i("PKV2-FIX: [PrivateChat] \u5927\u7a97Surface\u72b6\u6001: " + (surfaceAvailable ? "\u2705 \u53ef\u7528" : "\u274c \u4e0d\u53ef\u7528"));
                // An unavailable Surface defers binding to a listener that calls this whole method
                // again once the Surface exists.
                if (!surfaceAvailable) {
                    Logger.w("PKV2-FIX: [PrivateChat] \u26a0\ufe0f \u5927\u7a97Surface\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85Surface\u53ef\u7528\u540e\u518d\u8bbe\u7f6e");
                    mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                            Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u5927\u7a97Surface\u5df2\u51c6\u5907\u597d\uff0c\u91cd\u65b0\u8c03\u7528setupRemoteVideoToMainViewInternal");
                            // The listener removes itself before re-entering, so the next pass can
                            // set its own diagnostic listener.
                            mainView.setSurfaceTextureListener(null);
                            PrivateChatController.callSetupVideoCanvasSafely(PrivateChatController.this, viewManager, uid);
                        }
                        @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { return true; }
                        @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                        @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {}
                    });
                } else {
                    // 先清除旧的远程视频绑定
                    try {
                        // Any old remote binding for this uid is removed before the new one.
                        VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                        int clearResult = channelManager.getRtcEngine().setupRemoteVideo(clearCanvas);
                        Logger.i("PKV2-FIX: [PrivateChat] \ud83e\uddf9 \u6e05\u9664\u65e7\u8fdc\u7a0b\u89c6\u9891\u7ed1\u5b9a: result=" + clearResult + ", uid=" + uid);
                    } catch (Exception e) {
                        Logger.w("PKV2-W: [PrivateChat] \u6e05\u9664\u65e7\u7ed1\u5b9a\u5f02\u5e38\uff08\u53ef\u5ffd\u7565\uff09: " + e.getMessage());
                    }

                    // 设置画布（Surface已准备好）
                    VideoCanvas remoteCanvas = new VideoCanvas(mainView, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                    // Binding returns 0 on success; anything else leads to a retry.
                    int setupResult = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d setupRemoteVideo\u8c03\u7528\u7ed3\u679c: " + setupResult + ", uid: " + uid);

                    if (setupResult == 0) {
                        // 添加Surface监听，记录远程视频帧是否到达TextureView
                        final int[] frameCount = {0};
                        // This diagnostic listener replaces the one above and counts frames; it
                        // logs frames 1 to 3 and then every hundredth, for example 100 and 200.
                        mainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u8fdc\u7a0b\u89c6\u9891TextureView Surface\u91cd\u65b0\u53ef\u7528: " + width + "x" + height);
                            }
                            @Override
                            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
                                Logger.w("PKV2-DIAG: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView Surface\u88ab\u9500\u6bc1\uff01");
                                return true;
                            }
                            @Override
                            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                            @Override
                            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
                                frameCount[0]++;
                                if (frameCount[0] <= 3 || frameCount[0] % 100 == 0) {
                                    Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udcfa\u2705 \u8fdc\u7a0b\u89c6\u9891\u5e27\u5230\u8fbeTextureView Surface (\u7b2c" + frameCount[0] + "\u5e27)");
                                }
                            }
                        });
                        
                        // 强制刷新TextureView，确保显示
                        mainView.post(() -> {
                            // Posted relayout and redraw of the view and its parent after binding.
                            mainView.requestLayout();
                            mainView.invalidate();
                            ViewParent refreshParent = mainView.getParent();
                            if (refreshParent instanceof ViewGroup) {
                                ViewGroup parentGroup = (ViewGroup) refreshParent;
                                parentGroup.requestLayout();
                                parentGroup.invalidate();
                            }
                            Logger.i("PKV2-I: [PrivateChat] \u2705 TextureView\u5237\u65b0\u5b8c\u6210\uff0c\u8fdc\u7a0b\u89c6\u9891\u5e94\u8be5\u5df2\u663e\u793a");
                        });
                        
                        Logger.i("[PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5230\u5927\u7a97\u53e3\u6210\u529f - setupRemoteVideo: " + setupResult);

                        // 通知PlayerLayoutContainer远程视频Canvas已就绪
                        try {
                            PlayerLayoutContainer container1 = PlayerLayoutContainer.getCurrentInstance();
                            if (container1 != null) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u901a\u77e5PlayerLayoutContainer\u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea");
                                // The container is told the remote canvas is ready;
                                // checkPendingLayout is called here and again after the checks
                                // below.
                                container1.checkPendingLayout();
                            } else {
                                Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u901a\u77e5Canvas\u5c31\u7eea");
                            }
                        } catch (Exception e) {
                            Logger.e("PKV2-E: [PrivateChat] \u901a\u77e5Canvas\u5c31\u7eea\u5f02\u5e38: " + e.getMessage());
                        }

                        // 远程视频Canvas绑定验证
                        boolean isAvailable = mainView.isAvailable();
                        // The values below are only logged, except that a dimmed parent is made
                        // opaque.
                        int visibility = mainView.getVisibility();
                        float alpha = mainView.getAlpha();
                        
                        Logger.i("PKV2-DEBUG: [PrivateChat] ========== \u8fdc\u7a0b\u89c6\u9891Canvas\u9a8c\u8bc1 ==========");
                        Logger.i("PKV2-DEBUG: [PrivateChat] \ud83d\udcca TextureView\u72b6\u6001 - Surface\u53ef\u7528: " + isAvailable + 
                                 ", \u5c3a\u5bf8: " + mainView.getWidth() + "x" + mainView.getHeight() + 
                                 ", \u53ef\u89c1\u6027: " + visibilityName(visibility) + ", Alpha: " + alpha);
                        
                        // 检查父容器状态
                        ViewParent verifyParent = mainView.getParent();
                        if (verifyParent instanceof View) {
                            View parentView = (View) verifyParent;
                            float parentAlpha = parentView.getAlpha();
                            Logger.i("PKV2-DEBUG: [PrivateChat] \ud83d\udcca \u7236\u5bb9\u5668\u72b6\u6001 - \u53ef\u89c1\u6027: " + visibilityName(parentView.getVisibility()) + 
                                     ", Alpha: " + parentAlpha + 
                                     ", \u5c3a\u5bf8: " + parentView.getWidth() + "x" + parentView.getHeight());
                            
                            // 父容器alpha小于1时，强制设置为1
                            if (parentAlpha < 1.0f) {
                                // The parent's alpha is raised to 1.0 in a post, so it changes
                                // after the current frame.
                                parentView.post(() -> {
                                    parentView.setAlpha(1.0f);
                                    Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u7236\u5bb9\u5668alpha\u5df2\u8bbe\u7f6e: 0.0 \u2192 1.0");
                                });
                            } else {
                                Logger.i("PKV2-FIX: [PrivateChat] \u2705 \u7236\u5bb9\u5668alpha\u5df2\u6b63\u5e38: " + parentAlpha);
                            }
                        }
                        
                        // 诊断日志
                        if (!isAvailable) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView\u7684Surface\u672a\u51c6\u5907\u597d\uff0cCanvas\u8bbe\u7f6e\u53ef\u80fd\u5931\u8d25");
                        }
                        if (visibility != View.VISIBLE) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView\u4e0d\u53ef\u89c1: " + visibilityName(visibility));
                        }
                        if (alpha < 1.0f) {
                            Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891TextureView alpha < 1.0: " + alpha);
                        }
                        
                        Logger.i("PKV2-DEBUG: [PrivateChat] ========== \u8fdc\u7a0b\u89c6\u9891Canvas\u9a8c\u8bc1\u5b8c\u6210 ==========");

                        // 通知PlayerLayoutContainer远程视频Canvas已就绪
                        try {
                            PlayerLayoutContainer container2 = PlayerLayoutContainer.getCurrentInstance();
                            if (container2 != null) {
                                Logger.i("PKV2-DIAG: [PrivateChat] \ud83d\udd0d \u901a\u77e5PlayerLayoutContainer\u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u5c31\u7eea");
                                container2.checkPendingLayout();
                            } else {
                                Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u901a\u77e5Canvas\u5c31\u7eea");
                            }
                        } catch (Exception e) {
                            Logger.e("PKV2-E: [PrivateChat] \u901a\u77e5Canvas\u5c31\u7eea\u5f02\u5e38: " + e.getMessage());
                        }
                    } else {
                        Logger.e("[PrivateChat] \u274c \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25 - setupRemoteVideo: " + setupResult);
                        Logger.w("PKV2-W: [PrivateChat] \u26a0\ufe0f \u8fdc\u7a0b\u89c6\u9891\u8bbe\u7f6e\u5931\u8d25\uff0c100ms\u540e\u91cd\u8bd5");
                        // A failed binding is retried every 100 ms, and each failing retry queues
                        // another with no cap.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // 重试逻辑
                            retryRemoteVideo(viewManager, uid);
                        }, 100L); // 100ms后重试
                    }
                }
            } else {
                // 远程摄像头关闭时，清除画布内容，并将TextureView设为INVISIBLE
                Logger.i("[PrivateChat] \ud83d\udeab \u8fdc\u7a0b\u7528\u6237\u6444\u50cf\u5934\u5173\u95ed\uff0c\u8bbe\u7f6e\u7a7a\u753b\u5e03");
                // With the remote camera off, the remote stream is detached and the view hidden.
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid);
                int setupResult = channelManager.getRtcEngine().setupRemoteVideo(emptyCanvas);
                mainView.setVisibility(View.INVISIBLE);
                Logger.i("[PrivateChat] \u2705 \u7a7a\u753b\u5e03\u8bbe\u7f6e\u5b8c\u6210\uff0c\u8fdc\u7a0b\u89c6\u9891\u4fdd\u6301\u5173\u95ed - setupRemoteVideo: " + setupResult);
                
                // 在主线程更新UI；交换位置时跳过
                if (!isSwapping) {
                    // 获取当前视频状态，传递给onRemoteCameraOff决定显示内容
                    // 优先使用本实例的ChannelManager
                    ChannelManager cm = (this.channelManager != null) ? this.channelManager : ChannelManager.getInstance();
                    // Local camera state counts as on when no manager exists.
                    boolean videoEnabled = (cm != null) ? cm.isVideoEnabled() : true;
                    
                    Handler privateMainHandler = new Handler(Looper.getMainLooper());
                    // The avatar update is posted and skipped during a position swap.
                    privateMainHandler.post(() -> onRemoteCameraOff(videoEnabled));
                } else {
                    Logger.i("[PrivateChat] \ud83d\udd04 \u4ea4\u6362\u4f4d\u7f6e\u4e2d\uff0c\u8df3\u8fc7UI\u66f4\u65b0\uff08\u7531updateUIForVideoState\u7edf\u4e00\u5904\u7406\uff09");
                }
            }
            
        } catch (Exception e) {
            Logger.e("[PrivateChat] \u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 清空本地与远程视频Canvas，并隐藏主、小TextureView
     */
    public final void clearAllVideoCanvases() {
        // Hides both views and empties both canvases before a position switch. Unlike
        // clearAllCanvases, it uses only the field manager and does not set the cleanup flag.
        try {
            Logger.i("PKV2-I: [PrivateChat] \ud83e\uddf9 \u5207\u6362\u524d\u6e05\u7a7a\u6240\u6709\u89c6\u9891Canvas\u5e76\u9690\u85cfTextureView");
            
            if (channelManager == null || channelManager.getRtcEngine() == null) {
                Logger.w("PKV2-W: [PrivateChat] ChannelManager\u6216RTC\u5f15\u64ce\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u6e05\u7a7a");
                return;
            }
            
            // 1. 隐藏主槽位和小窗槽位的TextureView
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager != null) {
                android.view.View mainView = viewManager.getMainTextureView();
                // This takes the generic small TextureView, while binding code asks for the
                // private-chat one.
                android.view.View smallView = viewManager.getSmallTextureView();
                
                if (mainView != null) {
                    mainView.setVisibility(android.view.View.INVISIBLE);
                    Logger.i("PKV2-I: [PrivateChat] \u2705 \u4e3bTextureView\u5df2\u9690\u85cf");
                }
                if (smallView != null) {
                    smallView.setVisibility(android.view.View.INVISIBLE);
                    Logger.i("PKV2-I: [PrivateChat] \u2705 \u5c0fTextureView\u5df2\u9690\u85cf");
                }
            }
            
            // 2. 清空本地视频Canvas（设为null）
            VideoCanvas emptyLocalCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            // The local canvas is emptied even when no remote target is set.
            channelManager.getRtcEngine().setupLocalVideo(emptyLocalCanvas);
            Logger.i("PKV2-I: [PrivateChat] \u2705 \u672c\u5730\u89c6\u9891Canvas\u5df2\u6e05\u7a7a");
            
            // 3. 清空远程视频Canvas（设为null）
            if (this.targetUid != 0) {
                // The remote canvas is emptied only when targetUid is non-zero.
                VideoCanvas emptyRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, this.targetUid);
                channelManager.getRtcEngine().setupRemoteVideo(emptyRemoteCanvas);
                Logger.i("PKV2-I: [PrivateChat] \u2705 \u8fdc\u7a0b\u89c6\u9891Canvas\u5df2\u6e05\u7a7a (uid=" + this.targetUid + ")");
            }
        } catch (Exception e) {
            Logger.e("PKV2-E: [PrivateChat] \u6e05\u7a7a\u89c6\u9891Canvas\u5f02\u5e38: " + e.getMessage());
        }
    }

    /**
     * 设置远程视频到大窗口
     */
    public final void setupRemoteVideoToMainView(VideoViewManager viewManager, int uid) {
        // Queued 100 ms after showRemoteVideo moved local to the small window.
        Logger.i("PKV2-I: [PrivateChat] \ud83d\udd04 \u6b65\u9aa42\uff1a\u8bbe\u7f6e\u8fdc\u7a0b\u89c6\u9891\u5230\u5927\u7a97\u53e3");
        setupRemoteVideoToMainViewInternal(viewManager, uid);
    }

    public final void setupRemoteVideoToSmallView(VideoViewManager viewManager, int remoteUserId) {
        // Binds remote video to the small window, or detaches it and shows the avatar UI when the
        // remote camera is off.
        try {
            Logger.info("[PrivateChat] 📺 设置远程视频uid=" + remoteUserId + "到小窗口，远程摄像头状态: " + remoteCameraOn);

            // The private-chat small view is used; a missing view logs and returns.
            TextureView smallTextureView = viewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);

            if (smallTextureView != null) {
                // 根据远程摄像头状态决定是否设置视频画布
                if (remoteCameraOn) {
                    Logger.info("[PrivateChat] 🎥 远程用户摄像头开启，设置正常视频画布");
                    
                    // 检查小窗口Surface是否可用
                    boolean isSurfaceAvailable = smallTextureView.isAvailable();
                    Logger.info("PKV2-FIX: [PrivateChat] 小窗Surface状态: " + (isSurfaceAvailable ? "✅ 可用" : "❌ 不可用"));
                    
                    // An unavailable Surface defers binding to a listener that calls this method
                    // again for the same uid.
                    if (!isSurfaceAvailable) {
                        // Surface不可用，设置监听器等待Surface准备好
                        Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 小窗Surface未准备好，等待Surface可用后再设置");
                        smallTextureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                            @Override
                            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ 小窗Surface已准备好，重新调用setupRemoteVideoToSmallView");
                                // 移除监听器
                                smallTextureView.setSurfaceTextureListener(null);
                                // 重新设置远程视频
                                PrivateChatController.callSetupRemoteVideoToSmallView(PrivateChatController.this, viewManager, remoteUserId);
                            }
                            
                            @Override
                            public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {}
                            @Override
                            public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) { return true; }
                            @Override
                            public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {}
                        });
                        return;
                    }
                    
                    VideoCanvas remoteCanvas = new VideoCanvas(
                        smallTextureView,
                        Constants.RENDER_MODE_HIDDEN,
                        remoteUserId
                    );
                    int result = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    // ERR_OK, which is 0, means binding succeeded; on failure the view is left as
                    // it is.
                    if (result == Constants.ERR_OK) {
                        // 立即确保画布可见
                        Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程视频Canvas设置成功 - setupRemoteVideo结果: " + result);
                        Logger.info("PKV2-DIAG: [PrivateChat] 📺 我方能看到对方的画面");
                        
                        // 立即设置Z轴和可见性
                        smallTextureView.setVisibility(View.VISIBLE);
                        smallTextureView.setAlpha(1.0f);
                        // Z 5 places this view below views that other paths raise to Z 10.
                        smallTextureView.setZ(5f);
                        
                        // 在下一次消息循环中刷新布局
                        smallTextureView.post(() -> {
                            // Posted so the reordering happens after the binding settles.
                            smallTextureView.requestLayout();
                            smallTextureView.invalidate();
                            
                            // 确保TextureView在边框之后绘制
                            android.view.ViewParent parent = smallTextureView.getParent();
                            if (parent instanceof android.view.ViewGroup) {
                                android.view.ViewGroup parentGroup = (android.view.ViewGroup) parent;
                                // 找到边框View
                                View borderView = null;
                                for (int i = 0; i < parentGroup.getChildCount(); i++) {
                                    View child = parentGroup.getChildAt(i);
                                    // The border view is found by its tag "border_overlay"; the
                                    // first match is used.
                                    if (child.getTag() != null && "border_overlay".equals(child.getTag())) {
                                        borderView = child;
                                        break;
                                    }
                                }
                                // 确保TextureView绘制顺序在边框之后
                                if (borderView != null) {
                                    int textureIndex = parentGroup.indexOfChild(smallTextureView);
                                    int borderIndex = parentGroup.indexOfChild(borderView);
                                    // Moving the TextureView to the end of its parent puts it
                                    // after the border in drawing order.
                                    if (textureIndex < borderIndex) {
                                        // 将TextureView移到边框之后
                                        parentGroup.removeView(smallTextureView);
                                        parentGroup.addView(smallTextureView); // 添加到末尾，确保在最上层
                                        Logger.info("[PrivateChat] 🔧 调整TextureView顺序，确保在边框之后");
                                    }
                                }
                                // 强制父容器重新测量和布局
                                parentGroup.requestLayout();
                                parentGroup.invalidate();
                            }
                        });
                        
                        Logger.info("[PrivateChat] ✅ 远程视频设置到小窗口成功 - setupRemoteVideo: " + result);
                    } else {
                        Logger.error("[PrivateChat] ❌ 远程视频设置失败 - setupRemoteVideo: " + result);
                    }
                } else {
                    Logger.info("[PrivateChat] 🚫 远程用户摄像头关闭，设置空画布");
                    // 设置空画布来停止远程画面显示
                    VideoCanvas remoteCanvas = new VideoCanvas(
                        null, // 空的TextureView，这会停止视频渲染
                        Constants.RENDER_MODE_HIDDEN,
                        remoteUserId
                    );
                    int result = channelManager.getRtcEngine().setupRemoteVideo(remoteCanvas);
                    // The small view is hidden while the remote stream is detached.
                    smallTextureView.setVisibility(View.INVISIBLE);
                    Logger.info("[PrivateChat] ✅ 空画布设置完成，远程视频保持关闭 - setupRemoteVideo: " + result);

                    // 触发UI更新，显示圆形头像；交换位置过程中跳过
                    if (!isSwapping) {
                        Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示圆形头像");
                        // With no manager, local video counts as on.
                        ChannelManager channelMgr = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
                        boolean localVideoEnabled = channelMgr != null ? channelMgr.isVideoEnabled() : true;
                        // Remote visibility is false, so the layout container can switch to the
                        // avatar.
                        setVideoVisibility(localVideoEnabled, false); // 本地视频状态实际, 远程摄像头关闭
                        Logger.info("[PrivateChat] ✅ UI更新触发完成 - 本地: " + localVideoEnabled + ", 远程: false");
                    } else {
                        Logger.info("[PrivateChat] 🔄 交换位置中，跳过UI更新（由updateUIForVideoState统一处理）");
                    }
                }
            } else {
                Logger.error("[PrivateChat] ❌ 小窗口TextureView为空，无法设置远程视频");
            }
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置远程视频到小窗口异常: " + e.getMessage());
        }
    }

    /**
     * 清理PlayerLayoutContainer中的私聊UI元素（头像和名字）
     */
    public final void clearPrivateChatUi() {
        // Clears left and right avatars on the cached container; without one, it only logs.
        try {
            Logger.info("🧹 清理私聊头像和名字UI");
            if (layoutContainer != null) {

                // Each side gets empty URL and name with showAvatar false.
                Map<String, Object> leftArgs = new HashMap<>();
                leftArgs.put("position", "left");
                leftArgs.put("avatarUrl", "");
                leftArgs.put("name", "");
                leftArgs.put("showAvatar", false);
                layoutContainer.updateAvatarInfo(leftArgs);

                Map<String, Object> rightArgs = new HashMap<>();
                rightArgs.put("position", "right");
                rightArgs.put("avatarUrl", "");
                rightArgs.put("name", "");
                rightArgs.put("showAvatar", false);
                layoutContainer.updateAvatarInfo(rightArgs);

                Logger.info("✅ 私聊UI元素已清理");
            } else {
                Logger.warn("⚠️ PlayerLayoutContainer为空，无法清理UI");
            }
        } catch (Exception e) {
            Logger.exception("❌ 清理私聊UI失败", e);
        }
    }

    // 转交给setupRemoteVideoToView处理
    public final void applyRemoteVideo(VideoViewManager viewManager, int remoteUserId) {
        // Same as setupRemoteVideoToView.
        setupRemoteVideoToView(viewManager, remoteUserId);
    }

    /** 按视频位置把远程视频设置到小窗或大窗 */
    public final void setupRemoteVideoToView(VideoViewManager viewManager, int remoteUserId) {
        // true puts remote in the small window; false puts it in the main view.
        if (videoPositionRight) {
            setupRemoteVideoToSmallView(viewManager, remoteUserId);
        } else {
            showRemoteVideo(viewManager, remoteUserId);
        }
    }

    // ==================== Canvas设置方法 ====================

    /**
     * 设置视频画布（核心方法）
     * 包含完整的状态检查和配置逻辑
     */
    public void setupCanvas() {
        // Main binding routine. It sets canvasState to SETTING, applies layout, then binds local
        // and remote according to position, preview mode, Surface availability and whether the
        // remote user has joined, and stores the resulting state.
        Logger.info("PKV2-DEBUG: [PrivateChat] ========== 开始设置私聊视频画布 ==========");
        Logger.info("[PrivateChat] 🎭 设置私聊视频画布 - isVideoPositionRight=" + videoPositionRight);

        // 设置开始状态
        canvasState = CanvasState.SETTING;
        // The timestamp lets checkCanvasSetup measure freshness from the start of this pass.
        canvasSetupTime = System.currentTimeMillis();
        boolean remoteCanvasSet = false;
        Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置状态已更新: SETTING, 时间: " + canvasSetupTime);

        // 检查必要组件
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            // No engine, so the state returns to NOT_SET.
            Logger.error("[PrivateChat] ChannelManager或RTC引擎为空，无法设置视频画布");
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas设置失败（RTC引擎为空） ==========");
            return;
        }

        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ ChannelManager和RTC引擎检查通过");

        try {
            // fromPreviewMode without an active chat is left over from an earlier call and is
            // cleared.
            if (fromPreviewMode && !privateChatActive) {
                // 如果 fromPreviewMode=true 但 privateChatActive=false，说明是残留标志
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 检测到残留的isFromPreviewMode标志，清理");
                Logger.warn("PKV2-W: [PrivateChat]   isPrivateChatActive=false, isFromPreviewMode=true");
                fromPreviewMode = false;
            } else {
                Logger.info("PKV2-I: [PrivateChat] 保持isFromPreviewMode标志: " + fromPreviewMode + " (isPrivateChatActive=" + privateChatActive + ")");
            }

            boolean localCanvasSet = true;

            // 如果不是从预览模式切换过来的，但当前布局仍是预览模式（8），按预览模式处理
            if (!fromPreviewMode) {
                // A call that did not start from preview but finds play mode 8 still set is
                // handled as a preview start.
                PlayerManager playerManager = PlayerManager.getInstance();
                int currentLayoutMode = playerManager != null ? playerManager.getPlayMode() : 0;

                if (currentLayoutMode == 8) {
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到当前仍是预览模式，暂时保持本地视频在主窗口，等待远程用户加入后迁移");
                    fromPreviewMode = true;
                }
            }

            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");
            }
            // Layout is applied before binding so the views have their final parents and sizes.
            applyLayout(); // 重新应用布局

            VideoViewManager vvm = VideoViewManager.getInstance();

            // A missing view manager returns with canvasState still SETTING.
            if (vvm == null) {
                Logger.error("[PrivateChat] VideoViewManager为空，无法设置视频画布");
                return;
            }

            // 仅记录布局容器和TextureView的状态，可见性由 showSmallWindowWithBorder() 统一处理
            try {
                // The views are only logged here; visibility is not changed.
                PlayerLayoutContainer modernContainer = PlayerLayoutContainer.getCurrentInstance();
                if (modernContainer != null) {
                    View rightVideoContainer = modernContainer.getRightVideoContainer();
                    if (rightVideoContainer != null) {
                        int width = rightVideoContainer.getWidth();
                        int height = rightVideoContainer.getHeight();
                        int containerVisibility = rightVideoContainer.getVisibility();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器状态检查: 可见性=" +
                            visibilityName(containerVisibility) + ", 尺寸=" + width + "x" + height);

                        if (width > 0 && height > 0 && containerVisibility == View.VISIBLE) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成，可见性已正确设置");
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成或容器未显示，可见性将由 showSmallWindowWithBorder() 控制");
                        }
                    }
                }

                TextureView smallTextureView = vvm.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                TextureView mainTextureView = vvm.getMainTextureView();

                if (smallTextureView != null) {
                    int visibility = smallTextureView.getVisibility();
                    int width = smallTextureView.getWidth();
                    int height = smallTextureView.getHeight();
                    boolean surfaceAvailable = smallTextureView.isAvailable();

                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 小窗TextureView状态: 可见性=" + visibilityName(visibility) +
                        ", 尺寸=" + width + "x" + height + ", Surface可用=" + surfaceAvailable);
                    Logger.info("PKV2-I: [PrivateChat] ⏳ TextureView可见性将由 showSmallWindowWithBorder() 统一控制");
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗TextureView为空");
                }

                if (mainTextureView != null) {
                    int visibility = mainTextureView.getVisibility();
                    int width = mainTextureView.getWidth();
                    int height = mainTextureView.getHeight();
                    boolean surfaceAvailable = mainTextureView.isAvailable();

                    Logger.info("PKV2-DEBUG: [PrivateChat] 📊 主窗TextureView状态: 可见性=" + visibilityName(visibility) +
                        ", 尺寸=" + width + "x" + height + ", Surface可用=" + surfaceAvailable);
                } else {
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 主窗TextureView为空");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [PrivateChat] 检查小窗口状态时异常: " + e.getMessage());
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 准备设置Canvas - isVideoPositionRight=" + videoPositionRight +
                ", targetUid=" + targetUid + ", isFromPreviewMode=" + fromPreviewMode);

            // 根据视频位置配置渲染
            if (videoPositionRight) {
                // 本地视频在大窗，远程视频在小窗
                setupLocalVideoToMainView(vvm);
                // setupLocalVideoToMainView may only register a listener, but the state still
                // becomes SET_LOCAL_ONLY.
                canvasState = CanvasState.SET_LOCAL_ONLY;

                // With a target that has joined, remote goes to the small window and the state
                // becomes SET_COMPLETE; otherwise it stays SET_LOCAL_ONLY until onRemoteUserJoined
                // completes it.
                if (targetUid != 0) {
                    // 远程用户加入后才设置远程 Canvas
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→小窗");
                        setupRemoteVideoToSmallView(vvm, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteCanvasSet = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                        // 保持 SET_LOCAL_ONLY 状态，等待 onUserJoined 触发重新设置
                        canvasState = CanvasState.SET_LOCAL_ONLY;
                    }
                } else {
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }

                Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→大窗口, 远程视频→小窗口");
            } else if (fromPreviewMode) {
                // 从预览模式切换过来：暂时保持本地视频在主窗口，等待远程用户加入后再迁移
                Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");
                // In preview mode the local stream is not rebound here; it stays on the main view
                // until showRemoteVideo moves it.
                canvasState = CanvasState.SET_LOCAL_ONLY;

                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        // showRemoteVideo does the move from the main view to the small window.
                        showRemoteVideo(vvm, targetUid);
                        canvasState = CanvasState.SET_COMPLETE;
                        remoteCanvasSet = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                        // 保持 SET_LOCAL_ONLY 状态，等待 onUserJoined 触发重新设置
                    }
                }

                Logger.info("[PrivateChat] 🔄 配置完成（从预览模式）: 本地视频→大窗口（保持）, 远程视频→大窗口（等待迁移）");
            } else {
                // 设置Canvas前验证小窗Surface状态，未准备好时保持 SETTING 状态
                TextureView currentSmallView = vvm.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                // An unavailable small Surface hands binding to setupCanvasWhenSurfaceReady and
                // keeps SETTING.
                if (currentSmallView != null && !currentSmallView.isAvailable()) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 小窗Surface未准备好，使用带等待机制的Canvas设置");
                    canvasState = CanvasState.SETTING;
                    Logger.info("PKV2-FIX: [PrivateChat] ⏳ Canvas设置进入等待状态，等待Surface准备好");
                    setupCanvasWhenSurfaceReady();
                    localCanvasSet = false;
                } else {
                    // 将本地视频设置到小窗
                    applyLocalVideoToSmallWindow(vvm, false);
                    // Local was bound to the small window, so the state advances.
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                    localCanvasSet = true;
                }

                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        // Remote is bound even while local is waiting, but the state is
                        // SET_COMPLETE only when local was bound. For example, an unavailable
                        // small Surface with a joined target leaves SETTING.
                        showRemoteVideo(vvm, targetUid);
                        // 只有当本地 Canvas 也设置完成时才设置为 COMPLETE
                        if (localCanvasSet) {
                            canvasState = CanvasState.SET_COMPLETE;
                        }
                        remoteCanvasSet = true;
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                } else if (!localCanvasSet) {
                    // Surface 未准备好且没有远程用户，保持 SETTING 状态
                    canvasState = CanvasState.SETTING;
                } else {
                    // No target, local bound, so the state is SET_LOCAL_ONLY.
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                }

                Logger.info("[PrivateChat] 🔄 配置完成: 本地视频→小窗口, 远程视频→大窗口");
            }

            Logger.info("PKV2-DEBUG: [PrivateChat] ✅ Canvas设置完成 - 状态: " + canvasState + ", 本地=" + localCanvasSet + ", 远程=" + remoteCanvasSet);
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas设置完成 ==========");
        } catch (Exception e) {
            Logger.error("[PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
            // 发生异常时，重置状态
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas设置失败（异常） ==========");
        }
    }

    // ==================== 私聊用户管理 ====================

    /**
     * 清理待处理的状态（退出私聊时调用）
     * 清理头像信息、私聊用户信息和小窗口布局参数，并重置布局容器的小窗状态
     */
    public void clearPendingState() {
        // Clears avatar info, names and small-window sizes and resets the container's small-window
        // state. Channel, token and uids are left unchanged, unlike resetPendingInfo.
        Logger.info("PKV2-I: [PrivateChat] 🧹 清理待处理的头像信息和小窗状态");

        // 清理头像信息
        pendingAvatarInfo = false;

        // 清理私聊用户信息
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        targetAvatarUrl = "";

        // 清理小窗口布局参数
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        rightViewTop = 0;
        rightViewPos = 0;

        // 重置小窗口状态
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        if (container != null) {
            // The container's own small-window state is reset too.
            container.resetSmallWindowState();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已重置布局容器小窗状态");
        }

        Logger.info("PKV2-I: [PrivateChat] ✅ 待处理状态已完全清理");
    }

    /**
     * 重试设置远程视频到大窗口
     */
    public final void retryRemoteVideo(VideoViewManager vm, int targetUid) {
        // Called 100 ms after a failed remote binding; it runs the same binding again.
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(vm, targetUid);
    }

    /**
     * 设置私聊视频画布（带Surface准备等待机制）
     * 两个Surface都可用时立即设置，否则注册监听器等待
     */
    public final void setupCanvasWhenSurfaceReady() {
        // Binds both streams at once if both Surfaces are available, otherwise waits for them
        // through waitForSurfaces, which forces binding after about 900 ms.
        Logger.info("PKV2-I: [PrivateChat] 🎭 设置私聊视频画布（带Surface等待）- isVideoPositionRight=" +
            videoPositionRight);

        // 检查必要组件
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            // No engine, so nothing is bound or scheduled.
            Logger.error("PKV2-E: [PrivateChat] ChannelManager或RTC引擎为空，无法设置视频画布");
            return;
        }

        try {
            VideoViewManager vm = VideoViewManager.getInstance();
            if (vm == null) {
                Logger.error("PKV2-E: [PrivateChat] VideoViewManager为空，无法设置视频画布");
                return;
            }

            // 检查Surface准备状态
            TextureView mainView = vm.getMainTextureView();
            // The private-chat small view is checked together with the main one.
            TextureView smallView = vm.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);

            // Either view missing ends the method with no retry.
            if (mainView == null || smallView == null) {
                Logger.error("PKV2-E: [PrivateChat] TextureView为空，无法设置视频画布");
                return;
            }

            // 检查Surface可用性
            boolean mainAvailable = mainView.isAvailable();
            boolean smallAvailable = smallView.isAvailable();

            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 Surface状态检查: 主窗口=" +
                (mainAvailable ? "✅可用" : "❌不可用") +
                ", 小窗口=" + (smallAvailable ? "✅可用" : "❌不可用"));
            Logger.info("PKV2-DIAG: [PrivateChat] 📊 TextureView尺寸: 主=" +
                mainView.getWidth() + "x" + mainView.getHeight() +
                ", 小=" + smallView.getWidth() + "x" + smallView.getHeight());

            // 如果两个Surface都已准备好，立即设置Canvas
            if (mainAvailable && smallAvailable) {
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 两个Surface都已准备好，立即设置Canvas");
                // The overload with a view manager binds but does not update canvasState.
                setupCanvas(vm);
            } else {
                // Surface未准备好，注册监听器等待
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 部分Surface未准备好，注册监听器等待");
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 视频推流可能延迟启动，对方可能看不到我方画面！");
                // Only missing Surfaces are waited for; one that is already available counts as
                // ready immediately.
                waitForSurfaces(vm, mainView, smallView);
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
        }
    }

    /**
     * 重置私聊待处理信息
     */
    public final void resetPendingInfo() {
        // Resets call parameters, uids, avatar info and layout sizes, and returns the camera flag
        // to front. Canvas state and chat activity are left unchanged.
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        targetAvatarUrl = "";
        channelName = "";
        token = "";
        localUid = 0;
        // targetUid goes to 0, so remote canvas work is skipped afterwards.
        targetUid = 0;
        callType = "";
        // Pending avatar info is dropped along with the names.
        pendingAvatarInfo = false;
        Logger.info("[PrivateChat] 🔄 hasPendingAvatarInfo已重置");

        // 重置小窗布局参数
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        rightViewTop = 0;
        rightViewPos = 0;
        Logger.info("[PrivateChat] 🔄 小窗布局参数已重置");

        // 重置摄像头状态为前置（默认状态）
        frontCamera = true;
        Logger.info("[PrivateChat] 📷 摄像头状态已重置为前置");
    }

    // ==================== 私聊相关方法 ====================

    /**
     * 远程摄像头关闭时的UI更新：显示紫色背景 + 头像 + 名字
     */
    public final void onRemoteCameraOff(boolean currentLocalVideoVisible) {
        // Posted when the remote camera turns off. It redraws avatars and sets the remote side
        // invisible while keeping the local state passed in.
        try {
            Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示紫色背景+头像+名字 (主线程)");

            // 确保头像信息已设置
            if (PlayerLayoutContainer.getCurrentInstance() != null && (targetName != null || targetAvatarUrl != null)) {
                // Avatars are redrawn only when a container exists and a target field is non-null.
                Logger.info("[PrivateChat] 🔧 确保头像信息已设置 - 对方名字: " + targetName +
                    ", 头像URL: " + targetAvatarUrl);
                updateAvatarDisplay();
            }

            // Remote visibility false lets the container show the avatar instead of video.
            setVideoVisibility(currentLocalVideoVisible, false);
            Logger.info("[PrivateChat] ✅ UI更新触发完成 - 本地: " + currentLocalVideoVisible + ", 远程: false");
        } catch (Exception e) {
            Logger.errorWithCause("[PrivateChat] ❌ UI更新失败: " + e.getMessage(), e);
        }
    }

    /**
     * 设置小窗TextureView的Canvas
     */
    public final void setupTextureCanvas(TextureView textureView) {
        // Binds local video to the given small view once both a Surface and a non-zero size exist,
        // using a layout listener or a Surface listener for whichever is missing.
        try {
            Logger.info("PKV2-I: [PrivateChat] \uD83C\uDFA8 开始为TextureView设置视频画布");

            // 🔑 检查TextureView的实际尺寸
            int width = textureView.getWidth();
            // Width and height are only logged here; they decide below whether to wait for layout.
            int height = textureView.getHeight();
            Logger.info("PKV2-I: [PrivateChat] 当前TextureView尺寸: " + width + "x" + height);

            // 🔑 检查TextureView的Surface是否已准备好
            boolean isAvailable = textureView.isAvailable();
            // Availability picks between binding now, waiting for layout, and waiting for the
            // Surface.
            Logger.info("PKV2-I: [PrivateChat] TextureView Surface状态: " + (isAvailable ? "✅ 可用" : "❌ 不可用"));

            // 🔑 如果Surface已准备好，立即设置Canvas
            if (isAvailable) {
                // 如果尺寸为0，尝试等待布局完成
                if (width == 0 || height == 0) {
                    // A Surface with zero size waits for a layout change with real dimensions.
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ TextureView尺寸为0x0，等待布局完成后再设置视频");

                    // 等待布局完成后再设置视频
                    textureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        // This layout listener removes itself on the first positive size and then
                        // binds without the refresh flag.
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            int newWidth = right - left;
                            int newHeight = bottom - top;
                            if (newWidth > 0 && newHeight > 0) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ TextureView布局完成，尺寸: " +
                                          newWidth + "x" + newHeight);
                                // Removed before binding so later layout changes do not bind
                                // again.
                                textureView.removeOnLayoutChangeListener(this);

                                // 直接设置Canvas
                                Logger.info("PKV2-FIX: [PrivateChat] 🔧 布局完成后，立即设置Canvas（不使用延迟）");
                                // Binding goes through setupCanvasOnSurface with isRefresh false,
                                // which detaches any old local binding first.
                                PrivateChatController.callOnTextureViewUpdated(PrivateChatController.this, textureView, false);
                            }
                        }
                    });
                    return;
                }

                // Surface已准备好且尺寸有效，立即设置Canvas
                setupCanvasOnSurface(textureView, false);
            } else {
                // Surface还未准备好，设置监听器等待Surface可用
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface未准备好，等待Surface可用后再设置Canvas");
                // Waits for the Surface; this listener replaces any other on the view.
                textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅✅✅ Surface已准备好（回调触发） - 尺寸: " +
                                  w + "x" + h);
                        Logger.info("PKV2-FIX: [PrivateChat] 📊 Surface状态 - isAvailable: " + textureView.isAvailable() +
                                  ", TextureView尺寸: " + textureView.getWidth() + "x" + textureView.getHeight());

                        // 检查私聊状态，如果已结束则忽略残留的Surface回调
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            // A Surface that appears after the chat ended is ignored and the
                            // listener removed.
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface回调（防止副频道显示本地摄像头）");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }

                        // 🔑 检查尺寸是否有效
                        if (w == 0 || h == 0) {
                            // A zero-size Surface keeps the listener so the size-change callback
                            // can bind later.
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface初始尺寸为0x0，等待尺寸确定后再设置视频");
                            // 不移除监听器，等待onSurfaceTextureSizeChanged
                            return;
                        }

                        // 移除监听器（避免重复调用）
                        textureView.setSurfaceTextureListener(null);

                        // 直接设置Canvas
                        Logger.info("PKV2-FIX: [PrivateChat] 🔧 Surface准备好后，立即设置Canvas（不使用延迟）");
                        PrivateChatController.callOnTextureViewUpdated(PrivateChatController.this, textureView, false);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        Logger.warn("PKV2-W: [PrivateChat] Surface被销毁");
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
                        Logger.info("PKV2-FIX: [PrivateChat] 🔄 Surface尺寸变化: " + w + "x" + h);

                        // 检查私聊状态，如果已结束则忽略残留的Surface回调
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            // The same end-of-chat check applies to size changes.
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略Surface尺寸变化回调");
                            textureView.setSurfaceTextureListener(null);
                            return;
                        }

                        // 如果尺寸有效且等于TextureView的尺寸，立即设置视频
                        if (w > 0 && h > 0) {
                            // Binding happens only when the Surface size matches the view size,
                            // for example 546x924 on both.
                            int currentWidth = textureView.getWidth();
                            int currentHeight = textureView.getHeight();

                            // A mismatch keeps the listener and waits for a later size change.
                            if (currentWidth == w && currentHeight == h) {
                                Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface尺寸已确定且与TextureView匹配(" +
                                          w + "x" + h + ")，立即设置视频画布（不使用延迟）");
                                // The listener is removed before binding so a second size change
                                // does not bind again.
                                textureView.setSurfaceTextureListener(null);

                                // 直接设置Canvas
                                PrivateChatController.callOnTextureViewUpdated(PrivateChatController.this, textureView, false);
                            } else {
                                Logger.debug("PKV2-D: [PrivateChat] Surface尺寸(" + w + "x" + h +
                                          ")与TextureView尺寸(" + currentWidth + "x" + currentHeight +
                                          ")不匹配，等待布局完成");
                            }
                        }
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                        // 不需要处理
                    }
                });

                // 如果TextureView已经有尺寸，但Surface未准备好，主动触发一次布局
                if (textureView.getWidth() > 0 && textureView.getHeight() > 0) {
                    // The view already has a size, so a relayout is posted to push Surface
                    // creation along.
                    Logger.info("PKV2-I: [PrivateChat] TextureView已布局但Surface未准备好，主动触发布局刷新");
                    textureView.post(() -> {
                        textureView.requestLayout();
                        textureView.invalidate();
                    });
                }
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 清除所有Canvas设置
     */
    public void clearAllCanvases() {
        // Detaches local and remote canvases, falling back to ChannelManager.getInstance(), and
        // sets the static cleanup flag when the engine exists.
        Logger.info("PKV2-I: [PrivateChat] 🔄 清除所有视频画布");
        try {
            ChannelManager manager = channelManager != null ? channelManager : ChannelManager.getInstance();
            if (manager != null && manager.getRtcEngine() != null) {
                // 清除本地视频Canvas
                VideoCanvas clearLocalCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                // uid 0 with a null view detaches the local stream.
                manager.getRtcEngine().setupLocalVideo(clearLocalCanvas);

                // 清除远端视频Canvas
                if (targetUid != 0) {
                    // The remote canvas is detached only when a target uid is set.
                    VideoCanvas clearRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
                    manager.getRtcEngine().setupRemoteVideo(clearRemoteCanvas);
                }

                Logger.info("PKV2-I: [PrivateChat] ✅ 视频画布清除完成");

                // The flag stays set until resetCanvasCleanupFlag clears it.
                canvasCleanupFlag = true;
                Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置视频画布清理标志，stopLocalPreview将跳过重复清理");
            } else {
                Logger.warn("PKV2-I: [PrivateChat] ⚠️ ChannelManager或RtcEngine为空，无法清除视频画布");
            }
        } catch (Exception e) {
            Logger.error("PKV2-I: [PrivateChat] ❌ 清除视频画布失败: " + e.getMessage());
        }
    }

    /**
     * 对当前有效的副槽位调用restoreSlotAlpha
     */
    public final void refreshFloatWindowCanvas(View rightContainer) {
        // Restores the current sub slot's alpha, using the given view as the right container.
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.getValidSubSlot();
            if (subSlot != null) {
                restoreSlotAlpha(subSlot, rightContainer);
            }
        }
    }

    /**
     * 在Surface已准备好的情况下设置Canvas
     * @param textureView 目标TextureView
     * @param isRefresh 是否是刷新操作（刷新时不需要取消旧绑定）
     */
    public final void setupCanvasOnSurface(TextureView textureView, boolean isRefresh) {
        // Binds local video to a view whose Surface was ready. With the camera off it binds an
        // empty canvas; otherwise it detaches the old binding on first use, checks the Surface
        // again and binds, marking SET_COMPLETE on success.
        try {
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== 执行小窗Canvas设置（Surface已准备好） ==========");
            Logger.info("PKV2-I: [PrivateChat] 🎨 执行Canvas设置（Surface已准备好）");
            Logger.info("PKV2-DEBUG: [PrivateChat] 📊 TextureView状态 - 尺寸: " +
                      textureView.getWidth() + "x" + textureView.getHeight() +
                      ", Surface可用: " + textureView.isAvailable() +
                      ", 可见性: " + visibilityName(textureView.getVisibility()));

            // 获取manager
            ChannelManager manager = channelManager != null ? channelManager : ChannelManager.getInstance();
            // With no manager the camera counts as on, and the engine calls below then throw
            // NullPointerException, which the catch logs.
            boolean isCameraOpen = manager != null ? manager.isVideoEnabled() : true;
            Logger.info("PKV2-I: [PrivateChat] 当前预览视频状态: " + isCameraOpen);

            if (!isCameraOpen) {
                // 用户已关闭摄像头，设置空画布作为占位符
                Logger.info("PKV2-I: [PrivateChat] 🚫 用户已关闭摄像头，设置空画布");
                Logger.info("PKV2-I: [PrivateChat] 保持TextureView可见以维护Surface");
                // A null view keeps the camera detached while the TextureView and its Surface stay
                // in place.
                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                int result2 = manager.getRtcEngine().setupLocalVideo(emptyCanvas);
                Logger.info("PKV2-I: [PrivateChat] ✅ 空画布设置完成，摄像头保持关闭 - setupLocalVideo: " + result2);

                // An empty canvas that was set successfully also counts as complete, so
                // checkCanvasSetup will not retry for 5000 ms.
                if (result2 == 0) {
                    // 空画布设置成功，也更新canvasState
                    canvasState = CanvasState.SET_COMPLETE;
                    canvasSetupTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 空画布设置后，Canvas状态已更新为SET_COMPLETE");
                }

            } else {
                // 用户开启摄像头，设置正常视频画布
                Logger.info("PKV2-I: [PrivateChat] 🎥 用户摄像头开启，设置正常视频画布");

                // The first pass detaches any old binding and forces a redraw; a refresh pass
                // skips this so it does not undo the binding it is about to make.
                if (!isRefresh) {
                    // 只在首次设置时清理旧绑定
                    Logger.info("PKV2-I: [PrivateChat] 🔄 清理旧的视频绑定，准备刷新Surface");
                    // Passing null detaches whatever local view was bound.
                    manager.getRtcEngine().setupLocalVideo(null);

                    // 强制TextureView重新获取Surface
                    Logger.info("PKV2-I: [PrivateChat] 🔄 强制刷新TextureView的Surface");
                    textureView.requestLayout();
                    textureView.invalidate();

                    textureView.setVisibility(View.VISIBLE);
                    // Raised to Z 10 so the view draws above lower siblings.
                    textureView.setZ(10.0f); // 确保在最上层
                }

                // 再次检查Surface是否可用
                if (!textureView.isAvailable()) {
                    // The Surface can be lost by the refresh above, so binding waits for it to
                    // return.
                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ Surface刷新后仍不可用，设置监听器等待Surface可用（不使用延迟）");

                    // 设置监听器，通过回调触发Canvas设置
                    textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                            // 检查私聊状态，如果已结束则忽略残留的Surface回调
                            if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                                Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略残留的Surface刷新回调");
                                textureView.setSurfaceTextureListener(null);
                                return;
                            }

                            // The listener removes itself, binds remote through
                            // setupRemoteVideoCanvas, and then retries this method as a refresh.
                            Logger.info("PKV2-FIX: [PrivateChat] ✅ Surface刷新后已准备好（监听器回调），立即设置Canvas");
                            textureView.setSurfaceTextureListener(null); // 移除监听器

                            // Remote binding for the stored target runs before the local rebind.
                            PrivateChatController.callShowRemoteView(PrivateChatController.this);

                            // 设置Canvas
                            PrivateChatController.callOnTextureViewUpdated(PrivateChatController.this, textureView, true); // 刷新时不需要取消旧绑定
                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                            return true; // 允许Surface被销毁
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                            // 不需要处理
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                            // 不需要处理
                        }
                    });
                    return; // 等待onSurfaceTextureAvailable回调触发Canvas设置
                }

                Logger.info("PKV2-I: [PrivateChat] ✅ Surface已确认可用，开始设置Canvas");

                // 创建新的Canvas
                VideoCanvas canvas = new VideoCanvas(
                    textureView,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    0
                );

                // uid 0 binds the local camera to this view.
                int result = manager.getRtcEngine().setupLocalVideo(canvas);
                Logger.info("PKV2-I: [PrivateChat] setupLocalVideo结果: " + result +
                          (result == 0 ? " (成功)" : " (失败)") +
                          ", Canvas镜像=SDK默认（前置镜像，后置非镜像）");

                // 启动预览
                int previewResult = manager.getRtcEngine().startPreview();
                // Preview starts whether or not binding succeeded; both results are logged.
                Logger.info("PKV2-I: [PrivateChat] startPreview结果: " + previewResult +
                          (previewResult == 0 ? " (成功)" : " (失败)"));

                // Success restores the sub slot alpha and marks SET_COMPLETE so checkCanvasSetup
                // does not bind again right away.
                if (result == 0) {
                    // Canvas设置成功，立即恢复副槽位alpha
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas设置成功，立即恢复副槽位alpha");
                    restoreSubSlotAlphaImmediately();

                    // Canvas设置成功后，更新canvasState
                    canvasState = CanvasState.SET_COMPLETE;
                    // The timestamp starts the 5000 ms freshness window.
                    canvasSetupTime = System.currentTimeMillis();
                    Logger.info("PKV2-FIX: [PrivateChat] 🔧 Canvas状态已更新为SET_COMPLETE，避免循环调用");
                }

                // 即使Canvas设置失败，也确保TextureView可见
                textureView.setVisibility(View.VISIBLE);
                // The view is made visible and opaque whatever the result, so a failure shows an
                // empty view rather than a hidden one.
                textureView.setAlpha(1.0f);

                // 添加详细的日志来诊断小窗问题
                Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置完成 - " +
                          "setupLocalVideo: " + result + ", " +
                          "startPreview: " + previewResult + ", " +
                          "TextureView可见性: " + visibilityName(textureView.getVisibility()) + ", " +
                          "TextureView alpha: " + textureView.getAlpha());

                Logger.info("PKV2-DEBUG: [PrivateChat] 🔧 小窗Canvas设置完成，不调用checkAndEnsureCanvasSetup避免循环");

                textureView.setZ(10.0f); // 确保在最上层

                // 确保TextureView的父容器也可见
                ViewParent parent = textureView.getParent();
                // A parent that is not VISIBLE is shown and made opaque; an already visible parent
                // keeps its alpha.
                if (parent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) parent;
                    if (parentView.getVisibility() != View.VISIBLE) {
                        parentView.setVisibility(View.VISIBLE);
                        parentView.setAlpha(1.0f);
                        Logger.info("PKV2-I: [PrivateChat] 🔧 父容器已设置为可见");
                    }
                }

                // 播放器状态为7且右侧视频容器可见时，恢复副槽位容器alpha
                try {
                    PlayerManager playerManager = PlayerManager.getInstance();
                    // In play mode 7, with the right container visible, a dimmed sub slot is made
                    // opaque.
                    if (playerManager != null && playerManager.getPlayMode() == 7) {
                        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                        if (layoutContainer != null) {
                            View rightVideoContainer = layoutContainer.getRightVideoContainer();
                            if (rightVideoContainer != null && rightVideoContainer.getVisibility() == View.VISIBLE) {
                                VideoViewManager viewManager = VideoViewManager.getInstance();
                                if (viewManager != null) {
                                    VideoViewSlot subSlot = viewManager.getValidSubSlot();
                                    if (subSlot != null && subSlot.isVisible()) {
                                        float currentAlpha = subSlot.getContainer().getAlpha();
                                        if (currentAlpha < 1.0f) {
                                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 Surface准备好后设置Canvas，恢复副槽位容器alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                                            subSlot.setContainerAlpha(1.0f);
                                            subSlot.onFirstFrameReceived();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("PKV2-E: [PrivateChat] Surface准备好后恢复副槽位容器alpha异常: " + e.getMessage());
                }

                Logger.info("PKV2-I: [PrivateChat] 🔧 强制设置TextureView可见性: " +
                          "VISIBLE, alpha=1.0, Z=" + textureView.getZ() +
                          (result != 0 || previewResult != 0 ? " (虽然设置失败，但确保窗口可见)" : " (成功)"));
                Logger.info("PKV2-I: [PrivateChat] ✅ 视频画布设置完成");
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 设置视频画布异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== 公共方法 ====================

    /**
     * 停止私聊。
     * 无论私聊是否激活，都会先重置视频槽位状态；若私聊频道信息无效且私聊持续不足2000ms，则拒绝停止。
     *
     * @return 0 表示已处理（含被拒绝的情况），1 表示出现异常
     */
    public final int stopPrivateChat() {
        // ⭐ 立即标记远程用户已离开（防止onUserJoined误判）
        remoteUserJoined = false;
        // remoteUserJoined is cleared first, before any cleanup, so a join that arrives during
        // teardown does not see a joined target.
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已清理远程用户加入状态");

        // 清理所有pending任务并立即重置状态
        PlayerLayoutContainer layoutCtn = PlayerLayoutContainer.getCurrentInstance();
        // Pending layout work is cancelled and the shown flag reset before any engine cleanup.
        if (layoutCtn != null) {
            layoutCtn.cancelAnimations();
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理所有pending任务");

            // ⭐ 立即重置小窗显示状态（保持isSmallWindowAllowedToShow）
            layoutCtn.resetSmallWindowShown();
            // Only the shown flag is reset here; whether the window may show is kept.
            Logger.info("PKV2-FIX: [PrivateChat] ✅ 已立即重置isSmallWindowShown（保留isSmallWindowAllowedToShow）");
        } else {
            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法重置");
        }

        // 即使没有激活的私聊，也要清理异常状态
        try {
            // ⭐⭐⭐ 停止私聊时切回前置摄像头
            resetCameraToFront();

            // 无条件重置视频槽位首帧状态，并重新创建主槽位TextureView（防止Surface污染）
            PlayerManager playerManager = PlayerManager.getInstance();
            // Slot first-frame state is reset and the main TextureView recreated even when no chat
            // is active.
            if (playerManager != null && playerManager.getVideoSlotManager() != null) {
                Logger.info("🔥🔥🔥 无条件强制重置视频槽位首帧状态（对方挂断场景防护）");
                playerManager.getVideoSlotManager().resetFirstFrameState();
                Logger.info("🔥🔥🔥 重新创建主槽位TextureView（防止Surface污染）");
                playerManager.getVideoSlotManager().recreateMainTextureView();
            }

            // 非激活状态下仅执行清理，跳过时长检查
            if (!privateChatActive) {
                // An inactive chat only has parameters and the container reset, and the method
                // returns 0 before the duration check.
                String reason = "私聊未激活，仅执行参数清理（可能是LOCAL_PREVIEW模式）";
                Logger.warn("⚠️ " + reason);

                // 即使私聊未激活，也清理本地私聊参数
                resetPendingInfo();
                Logger.info("PKV2-I: [PrivateChat] ✅ 已清理私聊参数（私聊未激活场景）");

                // 重置布局容器状态
                PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                if (layoutContainer != null) {
                    layoutContainer.resetSmallWindowState();
                    // 清空小窗坐标参数
                    layoutContainer.setSmallWindowParams(0, 0, 0, 0);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 已重置布局容器状态（私聊未激活场景）");
                }

                // Returns 0 without touching the engine.
                return 0;
            }

            // 判断是否为真实的私聊结束（至少持续一定时间）
            long currentTime = System.currentTimeMillis();
            // Duration since lastActionTime, in ms.
            long chatDuration = currentTime - lastActionTime;

            // ⭐ 检查是否有有效的频道信息（私聊已完成初始化）
            boolean hasValidChannelInfo = (channelName != null && !channelName.isEmpty());

            // 持续时间很短（<2秒）且无有效频道信息时，视为误触发
            if (!hasValidChannelInfo && lastActionTime > 0 && chatDuration < 2000) {
                // For example, lastActionTime 1000 ms ago and an empty channel name refuse the
                // stop and return 0, leaving the chat active; channel "room1" proceeds whatever
                // the duration.
                String reason = "私聊初始化信息无效且时间过短 " + chatDuration + "ms，拒绝停止（最小持续时间: 2000ms）";
                Logger.warn("⚠️ " + reason);
                return 0;
            }

            // ⭐ 有有效频道信息时，不受时间限制
            if (hasValidChannelInfo) {
                Logger.info("🔥 检测到有效私聊频道，执行正常的挂断清理（不受时间限制）");
            }

            // 获取ChannelManager实例并停止本地视频推流与预览
            ChannelManager manager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            // Video is muted and the preview stopped; capture is not disabled here.
            if (manager != null && manager.getRtcEngine() != null) {
                // 1. muteLocalVideoStream(true): 停止视频编码和网络发送
                // 2. stopPreview(): 停止本地预览
                // 3. 跳过enableLocalVideo(false)
                int muteResult = manager.getRtcEngine().muteLocalVideoStream(true);
                Logger.info("PKV2-I: [PrivateChat] 📡 停止视频推流 - muteLocalVideoStream(true)结果: " + muteResult);

                int stopPreviewResult = manager.getRtcEngine().stopPreview();
                Logger.info("PKV2-I: [PrivateChat] 🎥 停止摄像头预览 - stopPreview()结果: " + stopPreviewResult);

                Logger.info("PKV2-FIX: [PrivateChat] ✅ Android平台跳过enableLocalVideo(false)，避免SDK状态异常");
                Logger.info("PKV2-FIX: [PrivateChat] 📝 已通过muteLocalVideoStream(true) + stopPreview()正确释放资源");
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ChannelManager或RtcEngine不存在，跳过摄像头清理");
            }

            // ⭐ 清除视频画布
            clearAllCanvases();
            // Canvases are cleared while targetUid is still set, so the remote canvas is detached
            // too.
            Logger.info("PKV2-I: [PrivateChat] ✅ 已清除视频画布，避免残留到PK副频道");

            // 清理所有私聊订阅状态
            ChannelManager cm = this.channelManager;
            if (cm != null) {
                // Remote streams are muted before resetPendingInfo zeroes targetUid below, because
                // with a zero uid this call would skip them.
                clearPrivateChatSubscriptions(cm);
            }

            // 通知布局容器结束私聊模式
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("🔥 通知PlayerLayoutContainer结束私聊模式");
                // The container is told to leave private-chat mode after the engine work.
                layoutContainer.exitPrivateChatMode();
            }

            // 重置私聊参数
            privateChatActive = false;
            // lastActionTime returns to 0, which disables the duration check until the next start.
            lastActionTime = 0L;

            // 记录私聊结束的时间戳
            frameTimestamp = System.currentTimeMillis();
            // The end time is kept in the static frameTimestamp.
            Logger.info("PKV2-I: [PrivateChat] 🔥 记录私聊结束时间: " + frameTimestamp);

            // ⭐ 取消延迟显示私聊画面任务
            cancelDelayedShow();

            // 重置等待首帧事件标志
            this.waitingForSmallWindowFirstFrame = false;
            // A late first-frame event will now be ignored.
            Logger.info("PKV2-I: [PrivateChat] 🔄 私聊已停止，重置等待首帧事件标志");

            // 重置小窗显示标志位，确保下次通话能正常显示小窗
            this.isRunning = false;
            // The show throttle is reset so the next call can show the small window at once.
            this.lastShowTimeMillis = 0;
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 已立即重置小窗显示标志位（isShowingSmallWindow=false, lastShowSmallWindowTime=0），确保下次通话能正常显示");

            // 重置视频位置，准备下次通话
            this.videoPositionRight = false;
            // 重置本地预览状态，防止影响下次私聊
            this.localPreviewActive = false;

            // ⭐⭐⭐ 重置远程用户视频开启标志，准备下次通话
            this.remoteVideoStarted = false;
            // 重置预览音视频状态为默认值
            ChannelManager previewManager = this.channelManager;
            if (previewManager != null) {
                // Preview video and audio go back to on for the next session.
                previewManager.setPreviewVideoEnabled(true);
                this.channelManager.setPreviewAudioEnabled(true);
                Logger.info("📱 预览状态已重置为默认值 - 视频: true, 音频: true");
            }

            // Remote state goes back to on, the default a new call expects.
            remoteCameraOn = true;
            remoteAudioEnabled = true;
            Logger.info("📱 远程用户音视频状态已重置为默认值 - 视频: true, 音频: true");

            // 清理私聊UI布局
            clearPrivateChatUi();

            // 重置小窗显示状态，确保下次私聊能正常显示小窗
            PlayerLayoutContainer layoutContainer2 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer2 != null) {
                // Small-window state is reset again after the UI clear.
                layoutContainer2.resetSmallWindowState();
                Logger.info("PKV2-I: [PrivateChat] 🔄 已重置小窗显示状态，确保下次通话能正常显示小窗");
            }

            // 重置私聊参数与Canvas设置状态，确保下次接通时状态干净
            resetPendingInfo();
            // Canvas tracking is reset so the next call starts with a fresh setup and zero
            // attempts.
            this.canvasState = CanvasState.NOT_SET;
            this.canvasSetupTime = 0L;
            this.canvasSetupAttempts = 0;
            Logger.info("PKV2-I: [PrivateChat] 🔄 已重置Canvas设置状态追踪变量，确保第二次接通时能正确设置Canvas");

            // 仍处于私聊播放模式（7）时，切回模式0并重置主频道远程视频设置状态
            if (playerManager != null && playerManager.getPlayMode() == 7) {
                // Play mode 7 goes back to 0, and the main channel's remote video setup is reset.
                Logger.info("🔥🔥🔥 重置playMode: 7 -> 0，防止加入新房间时遗留私聊状态");
                playerManager.setPlayMode(0);
                playerManager.resetRemoteVideoSetup();
                Logger.info("🔥🔥🔥 重置主频道远程视频设置状态，防止使用旧TextureView");
            }
            // The container's small-window parameters are zeroed.
            PlayerLayoutContainer layoutContainer3 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer3 != null) {
                Logger.info("🔥🔥🔥 彻底清理布局容器私聊参数，防止副频道显示私聊UI");
                // 重置私聊Rect为0
                layoutContainer3.setSmallWindowParams(0, 0, 0, 0);
                Logger.info("✅ 私聊参数已彻底清理，布局已重置");
            }
            Logger.info("✅ 私聊结束成功");
            // Flutter hears about the stop after cleanup.
            notifyPrivateChatStopped();

            // 完整状态重置
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 强制清理所有状态标志位");
            // Set again at the end, in case a callback set it during cleanup.
            this.remoteUserJoined = false;  // 重置远程用户加入标志
            // targetUid goes to 0 a second time, in case something restored it during cleanup.
            this.targetUid = 0;

            // ⭐ 重置画布设置状态
            this.canvasState = CanvasState.NOT_SET;
            // Canvas state is reset once more at the very end.
            this.canvasSetupTime = 0;

            Logger.info("PKV2-FIX: [PrivateChat] ✅ 状态清理完成，第二次接听应该正常");
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + this.remoteUserJoined);
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + this.targetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + this.canvasState);

            return 0;

        } catch (Exception e) {
            Logger.exception("❌ 结束私聊失败", e);
            return 1;
        }
    }

    /** 取消对目标用户音视频流的手动订阅 */
    public final void clearPrivateChatSubscriptions(ChannelManager cm) {
        // Mutes both remote streams for the target; a zero uid or missing engine does nothing.
        if (cm.getRtcEngine() != null && targetUid != 0) {
            cm.getRtcEngine().muteRemoteVideoStream(targetUid, true);
            cm.getRtcEngine().muteRemoteAudioStream(targetUid, true);
        }
    }

    /**
     * 取当前视频槽位，交给restoreSlotAlpha处理
     */
    public final void setupCanvasForView(View videoView) {

            // Restores the current sub slot's alpha using the given view as the right container;
            // no canvas is bound here.
            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm != null) {
                VideoViewSlot slot = vvm.getValidSubSlot();
                if (slot != null) {
                    restoreSlotAlpha(slot, videoView);
                }
            }
    }

    /**
     * 设置Canvas
     * 按本地视频位置把本地/远程视频设置到大小窗口；远程用户尚未加入时只设置本地视频
     */
    public final void setupCanvas(VideoViewManager vvm) {
        // Binds both streams by position without updating canvasState, and then forces the local
        // view visible.
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + videoPositionRight);

            // 获取本地视频状态信息
            boolean localOpen = true;
            // With no manager the camera counts as on; the value is only logged.
            ChannelManager cm = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (cm != null) {
                localOpen = cm.isVideoEnabled();
            }
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地=" + localOpen +
                  ", 远程=" + remoteCameraOn);

            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            // 🔑 关键：判断本地在大窗口还是小窗口
            if (videoPositionRight) {
                // 场景：本地视频在大窗口（isVideoPositionRight=true）
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                // 设置本地视频到大窗口
                setupLocalVideoToMainView(vvm);

                // 设置远程视频到小窗口
                if (targetUid != 0) {
                    // 只在远程用户已加入时才设置远程视频到小窗口
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→小窗");
                        setupRemoteVideoToSmallView(vvm, targetUid);
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                }
            } else {
                // 场景：本地视频在小窗口（isVideoPositionRight=false）
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→小窗口, 远程→大窗口");

                // 设置本地视频到小窗口
                applyLocalVideoToSmallWindow(vvm, false);

                // 设置远程视频到大窗口
                if (targetUid != 0) {
                    // 只在远程用户已加入时才设置远程视频到大窗口
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        showRemoteVideo(vvm, targetUid);
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                }
            }

            // 确保TextureView可见
            ensureTextureViewVisible(vvm);

            // ensureTextureViewVisible ran just before this and may have skipped when the local
            // camera is off.
            Logger.info("PKV2-I: [PrivateChat] ✅ Canvas设置完成");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] Canvas设置异常: " + e.getMessage());
        }
    }

    /**
     * dp转px工具方法
     *
     * @param dp 密度无关像素
     * @return 对应的像素值
     */
    public final int dpToPx(int dp) {
        // Converts dp to px using the first context found: the plugin context, then the current
        // container, then the player's view. The result is rounded, so 20 dp at density 2.625
        // gives 52.5 and then 53.
        try {
            // 尝试从FlutterPlayerPlugin获取Context
            Context context = FlutterPlayerPlugin.getSharedContext();

            if (context == null) {
                // 降级1：从PlayerLayoutContainer获取
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                // The container's context is the first fallback.
                if (container != null) {
                    context = container.getContext();
                }
            }

            // The player's VideoView context is the last fallback.
            if (context == null) {
                // 降级2：从PlayerManager获取VideoView的Context
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null) {
                    VideoView vv = pm.getVideoView();
                    if (vv != null && vv.getView() != null) {
                        context = vv.getView().getContext();
                    }
                }
            }

            if (context != null) {
                float density = context.getResources().getDisplayMetrics().density;
                // Math.round rounds half up, so 20 dp at 2.625 becomes 53 px.
                int result = Math.round(dp * density);

                Logger.info("[dpToPx] 输入: " + dp + "dp, 设备密度: " + density + ", 结果: " + result + "px");
                return result;
            } else {
                // 最后降级：使用密度倍数2.0
                Logger.warn("[dpToPx] 无法获取Context，使用默认密度2.0");
                // With no context, density 2.0 is used and the result truncated: 20 dp gives 40
                // px.
                int defaultResult = (int)(dp * 2.0f);
                Logger.info("[dpToPx] 输入: " + dp + "dp, 默认密度: 2.0, 结果: " + defaultResult + "px");
                return defaultResult;
            }
        } catch (Exception e) {
            Logger.error("dpToPx转换异常: " + e.getMessage());
            // 异常情况下使用密度2.0作为默认值
            return (int)(dp * 2.0f);
        }
    }

    /**
     * 重新应用布局参数
     */
    public final void reapplyLayout(View videoView, PlayerLayoutContainer container) {
        // 布局完成后尺寸才大于0
        int w = videoView.getWidth();
        // A width or height of 0 means layout has not run; then this does nothing.
        int h = videoView.getHeight();

        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + w + "x" + h + "），显示小窗");
            // The window is shown and its sub slot alpha restored 100 ms later.
            container.showSmallWindow();

            // 等待额外的布局稳定时间后再处理视图
            videoView.postDelayed(() -> {
                setupCanvasForView(videoView);
            }, 100);
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
        }
    }

    /**
     * Shows the small window once the right container has a size within 10 px of the saved size.
     * It re-applies layout, waits for a layout pass with a 1000 ms backstop, or retries, depending
     * on what it finds.
     */
    public final void showSmallWindow() {
        // 获取当前时间戳（用于频率限制）
        long currentTimeMillis = System.currentTimeMillis();
        
        // forceShow lets a call through the throttle when the sub slot alpha is near 0.
        boolean forceShow = false;
        // 如果已经在运行中，检查Alpha状态和频率限制
        if (isRunning) {
            // Alpha状态检查：副槽位alpha接近0时强制显示小窗
            try {
                // This check only runs on a re-entrant or concurrent call, because the finally
                // block below resets isRunning on every exit.
                VideoViewManager vvm = VideoViewManager.getInstance();
                if (vvm != null) {
                    VideoViewSlot subSlot = vvm.getValidSubSlot();
                    if (subSlot != null && subSlot.isVisible()) {
                        // 检查对应的container的alpha值
                        float alpha = subSlot.getContainer().getAlpha();
                        // An alpha below 0.1 counts as invisible, so the throttle is bypassed.
                        if (alpha < 0.1f) {
                            // 副槽位在容器中，但alpha=0，强制显示小窗
                            forceShow = true;
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 副槽位alpha=" + alpha + "，强制显示小窗（不受限制）");
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [PrivateChat] 检查alpha状态异常: " + e.getMessage());
            }
            
            // 频率限制：检查距离上次调用的时间（防止抖动，但允许Alpha=0的情况）
            long timeSinceLastShow = currentTimeMillis - lastShowTimeMillis;
            // For example, a re-entrant call 60 ms after the last one with alpha 1.0 is skipped;
            // with alpha 0.05 it continues.
            if (!forceShow && timeSinceLastShow < 100) {
                // 距离上次调用时间太短且Alpha不为0，跳过本次调用
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 距离上次调用仅" + timeSinceLastShow + "ms，跳过重复调用");
                return;
            }
        }
        
        // 设置运行标志和时间戳
        isRunning = true;
        // The time of this pass is stored for the throttle.
        lastShowTimeMillis = currentTimeMillis;
        Logger.info("PKV2-I: [PrivateChat] 🔓 允许显示小窗" + 
            (forceShow ? "（Alpha=0强制显示）" : "（检查通过）"));
        
        try {
            
            // 获取PlayerLayoutContainer实例
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，无法显示小窗");
                // No container, so the guard is released early; the finally block clears it as
                // well.
                isRunning = false;
                return;
            }
            
            // 确保私聊布局参数已设置（setVideoPosition 已经在 startPrivateChat 中调用过了）
            if (smallWidth > 0 && smallHeight > 0) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 显示小窗前确保参数已设置: " + smallWidth + "x" + smallHeight);
                // Saved sizes are pushed before measuring, so the container aims for them.
                container.setSmallWindowParams(smallWidth, smallHeight, rightViewTop, rightViewPos);
                
                // 检查布局是否已完成且尺寸正确
                android.view.View rightContainerView = container.getRightVideoContainer();
                // Without a right container nothing is shown, and the method ends through finally.
                if (rightContainerView == null) {
                    Logger.warn("PKV2-W: [PrivateChat] 右侧容器为null，无法显示小窗");
                } else {
                    int actualWidth = rightContainerView.getWidth();
                    int actualHeight = rightContainerView.getHeight();
                    int expectedWidth = smallWidth;
                    int expectedHeight = smallHeight;
                    
                    // 🔥 关键检查：布局是否已完成？尺寸是否正确？
                    Logger.info("PKV2-I: [PrivateChat] 🔍 检查布局完成状态 - 当前尺寸: " + actualWidth + "x" + actualHeight 
                        + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);
                    
                    // Sizes within 10 px count as correct, for example 540x920 against 546x924;
                    // 530x924 does not.
                    boolean layoutSizeCorrect = (actualWidth == expectedWidth && actualHeight == expectedHeight) ||
                                               (actualWidth > 0 && actualHeight > 0 && 
                                                Math.abs(actualWidth - expectedWidth) < 10 && 
                                                Math.abs(actualHeight - expectedHeight) < 10);
                    
                    if (actualWidth > 0 && actualHeight > 0) {
                        // 布局已完成，但需要检查尺寸是否正确
                        if (layoutSizeCorrect) {
                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + actualWidth + "x" + actualHeight 
                                + "），立即显示小窗");
                            // 使用统一方法显示小窗
                            container.showSmallWindow();
                        // 刷新canvas，确保画面能正确显示
                        final android.view.View finalRightContainerView = rightContainerView;
                        // Sub slot alpha is restored 100 ms after showing.
                        finalRightContainerView.postDelayed(() -> {
                            refreshFloatWindowCanvas(finalRightContainerView);
                        }, 100); // 延迟100ms
                        } else {
                            // 布局尺寸不正确，需要重新应用布局
                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + actualWidth + "x" + actualHeight 
                                + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                            // 重新应用布局
                            applyLayout();
                            final android.view.View finalRightContainerView = rightContainerView;
                            // Layout is applied again, and the window is shown after the next pass
                            // if it then has a size.
                            finalRightContainerView.post(() -> reapplyLayout(finalRightContainerView, container));
                        }
                    } else {
                        // 布局未完成，等待布局完成后再显示小窗
                        Logger.info("PKV2-I: [PrivateChat] ⏳ 布局未完成，等待布局完成后再显示");
                        
                        // 使用ViewTreeObserver监听布局完成事件
                        android.view.ViewTreeObserver viewTreeObserver = rightContainerView.getViewTreeObserver();
                        // A live observer lets the method wait for the next global layout pass.
                        if (viewTreeObserver.isAlive()) {
                            // 保存finalRef到final变量，避免Java lambda表达式的限制
                            final android.view.View finalRightViewRef = rightContainerView;
                            // The listener removes itself on its first callback and then checks
                            // the size again.
                            viewTreeObserver.addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                                // 取当前有效的副槽位并刷新其画布
                                private void refreshSubSlotCanvas(android.view.View view) {
                                    // Restores the current sub slot's alpha against the given
                                    // view.
                                    VideoViewManager videoViewManager = VideoViewManager.getInstance();
                                    if (videoViewManager != null) {
                                        VideoViewSlot subSlot = videoViewManager.getValidSubSlot();
                                        if (subSlot != null) {
                                            callRestoreSlotAlpha(PrivateChatController.this, subSlot, view);
                                        }
                                    }
                                }

                                @Override
                                public void onGlobalLayout() {
                                    // 移除监听器，避免重复调用
                                    android.view.ViewTreeObserver observer = finalRightViewRef.getViewTreeObserver();
                                    // A dead observer can no longer remove listeners, so this is
                                    // checked first.
                                    if (observer.isAlive()) {
                                        observer.removeOnGlobalLayoutListener(this);
                                    }
                                    
                                    // 布局完成后进行二次检查
                                    int finalWidth = finalRightViewRef.getWidth();
                                    int finalHeight = finalRightViewRef.getHeight();
                                    Logger.info("PKV2-I: [PrivateChat] 📐 布局完成回调 - 实际尺寸: " + finalWidth + "x" + finalHeight 
                                        + ", 期望尺寸: " + expectedWidth + "x" + expectedHeight);
                                    
                                    // 🔥 关键检查：布局尺寸是否正确？
                                    boolean sizeCorrect = (finalWidth == expectedWidth && finalHeight == expectedHeight) ||
                                                         (finalWidth > 0 && finalHeight > 0 && 
                                                          Math.abs(finalWidth - expectedWidth) < 10 && 
                                                          Math.abs(finalHeight - expectedHeight) < 10);
                                    
                                    // The same 10 px tolerance as above decides between showing
                                    // and applying layout again.
                                    if (finalWidth > 0 && finalHeight > 0) {
                                        if (sizeCorrect) {
                                            Logger.info("PKV2-I: [PrivateChat] ✅ 布局已完成且尺寸正确（尺寸: " + finalWidth + "x" + finalHeight 
                                                + "），现在显示小窗");
                                            // 使用统一方法显示小窗
                                            container.showSmallWindow();
                                            // 刷新副槽位canvas，确保画面能正确显示
                                            android.view.View finalView = finalRightViewRef;
                                            // Sub slot alpha is restored 100 ms after showing.
                                            finalView.postDelayed(() -> {
                                                refreshSubSlotCanvas(finalView);
                                            }, 100); // 延迟100ms
                                        } else {
                                            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局尺寸不正确（当前: " + finalWidth + "x" + finalHeight 
                                                + ", 期望: " + expectedWidth + "x" + expectedHeight + "），重新应用布局");
                                            // 重新应用布局
                                            applyLayout();
                                            final android.view.View finalRecheckView = finalRightViewRef;
                                            // After re-applying layout, the window is shown on the
                                            // next pass if it then has a size; otherwise it only
                                            // logs.
                                            finalRecheckView.post(() -> {
                                                int correctedWidth = finalRecheckView.getWidth();
                                                int correctedHeight = finalRecheckView.getHeight();
                                                if (correctedWidth > 0 && correctedHeight > 0) {
                                                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + correctedWidth + "x" + correctedHeight 
                                                        + "），显示小窗");
                                                    container.showSmallWindow();
                                                    finalRecheckView.postDelayed(() -> {
                                                        refreshSubSlotCanvas(finalRecheckView);
                                                    }, 100);
                                                } else {
                                                    Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
                                                }
                                            });
                                        }
                                    } else {
                                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局完成但尺寸仍为0，继续等待");
                                    }
                                }
                            });
                            
                        // 同时设置1秒超时兜底
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                                () -> ensureVisibleWindow(finalRightViewRef, container), 1000); // 1秒后强制执行
                        } else {
                            // ViewTreeObserver不可用，使用延迟重试
                            Logger.warn("PKV2-W: [PrivateChat] ViewTreeObserver不可用，延迟100ms后重试");
                            // A dead observer makes the method retry after 100 ms, when isRunning
                            // has already been reset by finally.
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> retryShowSmallWindow(), 100);
                        }
                    }
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 小窗参数无效（" + smallWidth + "x" + smallHeight + "），无法显示小窗");
            }
            
        } catch (Exception e) {
            Logger.exception("PKV2-E: [PrivateChat] 显示小窗异常: " + e.getMessage(), e);
            // 异常时使用保底机制：如果容器存在，尝试应用布局并显示小窗
            try {
                // On an exception, layout and canvases are applied again and the window shown, if
                // the saved sizes are set.
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    if (smallWidth > 0 && smallHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保私聊布局已应用（尺寸: " + smallWidth + "x" + smallHeight + "）");
                        // Layout comes before binding, so views have their parents when
                        // setupCanvas() runs.
                        applyLayout();
                        // 确保视频画布已正确设置
                        Logger.info("PKV2-I: [PrivateChat] 🔧 异常保底：确保视频画布已正确设置");
                        // setupCanvas() updates canvasState as usual.
                        setupCanvas();
                        // 尝试显示小窗（设置了参数但未显示的情况）
                        container.showSmallWindow();
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] ⚠️ 异常保底：小窗尺寸未设置（" + smallWidth + "x" + smallHeight + "），跳过显示");
                    }
                }
            } catch (Exception e2) {
                Logger.exception("PKV2-E: [PrivateChat] 保底显示也失败: " + e2.getMessage(), e2);
            }
        } finally {
            // 立即重置防重标志（用 finally 确保总是执行）
            isRunning = false;
            // The guard is released on every exit, so only re-entrant or concurrent calls are
            // throttled.
            Logger.info("PKV2-FIX: [PrivateChat] 🔓 显示小窗操作完成，立即重置防重标志（不延迟）");
        }
    }

    /**
     * 设置本地音频开关，并保存到预览状态
     */
    public int setLocalAudioEnabled(boolean enabled) {
        // Saves the preview microphone state first, then applies it to the engine. It returns the
        // engine result, or 1 when no manager, no engine or an exception.
        Logger.info("[PrivateChat] 音频开关设置: " + enabled);
        ChannelManager manager = channelManager;
        // Falls back to ChannelManager.getInstance(); the field itself is not changed.
        if (manager == null) {
            manager = ChannelManager.getInstance();
        }
        if (manager != null) {
            // The preview state is saved even if the engine call then fails.
            manager.setPreviewAudioEnabled(enabled);
            Logger.info("[PrivateChat] 💾 用户音频设置已保存到预览状态: " + enabled);
            try {
                if (manager.getRtcEngine() != null) {
                    Logger.info("[PrivateChat] 🎙️ RTC引擎存在，设置本地音频: " + enabled);
                    // enableLocalAudio controls local audio capture; its result is returned.
                    int result = manager.getRtcEngine().enableLocalAudio(enabled);
                    Logger.info("[PrivateChat] 🎙️ 音频开关设置完成，结果: " + result);
                    if (result == 0) {
                        Logger.info("[PrivateChat] ✅ 音频开关设置成功: " + enabled);
                        return result;
                    }
                    Logger.error("[PrivateChat] ❌ 音频开关设置失败: " + result);
                    return result;
                }
                Logger.error("[PrivateChat] RTC引擎为空，无法控制音频");
                // No engine, so it returns 1 while the preview state stays saved.
                return 1;
            } catch (Exception e) {
                Logger.error("[PrivateChat] 音频开关设置异常: " + e.getMessage());
                return 1;
            }
        }
        Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存音频状态");
        return 1;
    }

    /**
     * 重试显示小窗
     */
    public final void retryShowSmallWindow() {
        // Runs 100 ms after showSmallWindow found a dead observer.
        showSmallWindow();
    }

    /**
     * 开始私聊：解析参数、准备依赖管理器、设置音频路由并加入私聊频道
     */
    public int startPrivateChat(Map map) {
        // Starts a call. It resets canvas state, parses targetUid and the call map, ensures
        // managers, sets audio routing, joins, sets up video and notifies Flutter. It returns 0 on
        // success, 3 for missing managers, the join code on join failure, and 1 on exceptions.
        Logger.info("🔥 开始私聊: " + map);
        // Canvas state is reset before the new target is parsed.
        forceClearState();
        Object targetUidValue = map.get("targetUid");
        if (targetUidValue != null) {
            try {
                // Parsing goes through toString, so 123 and "123" both work, while 12.0 gives
                // "12.0" and fails; the failure is logged and start continues.
                targetUid = Integer.parseInt(targetUidValue.toString());
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 提前设置 targetUid: " + targetUid
                        + "（防止被setPlayMode清理）");
            } catch (Exception e) {
                Logger.exception("PKV2-E: [PrivateChat] 解析 targetUid 失败", e);
            }
        }
        // A new call starts with no remote user joined.
        remoteUserJoined = false;
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已重置远程用户加入状态");
        // The app is forced into the foreground state so setupPrivateChatVideo publishes video
        // instead of muting it.
        FlutterPlayerPlugin.forceForeground();
        Logger.info("PKV2-I: [PrivateChat] ✅ 已强制设置为前台状态，确保推流设置正确");
        try {
            PlayerManager playModeManager = PlayerManager.getInstance();
            // 播放模式8表示预览模式
            if ((playModeManager != null ? playModeManager.getPlayMode() : 0) == 8) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 检测到从预览模式切换，设置标志，等待远程用户加入后迁移本地视频");
                // Starting from play mode 8 marks preview mode, which changes how showRemoteVideo
                // moves local video.
                fromPreviewMode = true;
            } else {
                fromPreviewMode = false;
            }
            // parseCallParams may overwrite targetUid, and it also applies layout and avatars.
            parseCallParams(map);
            // Missing managers are fetched from their singletons; if either is still missing, the
            // method returns 3.
            if (channelManager == null || eventDispatcher == null) {
                Logger.info("🔧 依赖管理器未初始化，尝试获取实例");
                if (channelManager == null) {
                    channelManager = ChannelManager.getInstance();
                }
                if (eventDispatcher == null) {
                    eventDispatcher = EventManager.getInstance();
                }
                if (channelManager == null || eventDispatcher == null) {
                    Logger.error("❌ 无法获取依赖管理器实例 - ChannelManager: " + (channelManager != null)
                            + ", EventManager: " + (eventDispatcher != null));
                    return 3;
                }
                Logger.info("✅ 成功获取所有依赖管理器实例");
            }
            ChannelManager manager = channelManager;
            if (manager != null && manager.getRtcEngine() != null) {
                // Video calls route audio to the speakerphone and everything else to the earpiece.
                boolean isVideoCall = "CALL_TYPE_VIDEO".equals(callType);
                channelManager.getRtcEngine().setDefaultAudioRoutetoSpeakerphone(isVideoCall);
                Logger.info("🔊 设置音频路由: "
                        + (isVideoCall ? "扬声器模式（视频通话）" : "听筒模式（语音通话）")
                        + " - callType: " + callType);
            }
            // A failed join returns its code before the chat becomes active.
            int joinResult = joinPrivateChannel();
            if (joinResult != 0) {
                Logger.error("❌ 加入私聊频道失败: " + joinResult);
                return joinResult;
            }
            // The chat is marked active before video setup, because Surface callbacks and canvas
            // checks reached from there require it.
            privateChatActive = true;
            setupPrivateChatVideo();
            // The stop guard counts from after video setup.
            lastActionTime = System.currentTimeMillis();
            Logger.info("✅ 私聊开始成功，记录开始时间: " + lastActionTime);
            PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
            if (container != null) {
                // The shown flag is reset so the new call's small window can show.
                container.resetSmallWindowShown();
                Logger.info("PKV2-FIX: [PrivateChat] ✅ 已重置isSmallWindowShown（保留isSmallWindowAllowedToShow）");
                // The container gets the current position value.
                container.setVideoPositionRight(videoPositionRight);
            } else {
                Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ PlayerLayoutContainer为null，无法重置状态");
            }
            // Flutter is told the chat is active, with both uids.
            notifyPrivateChatState();
            return 0;
        } catch (Exception e) {
            Logger.exception("❌ 开始私聊失败", e);
            return 1;
        }
    }

    /**
     * Turns local video on or off. On enable it rebinds only the local view, then publishes unless
     * in the background; on disable it mutes and stops the preview. It returns the engine result
     * or 1.
     */
    public int setVideoEnabled(boolean enabled) {
        Logger.info("[PrivateChat] 视频开关设置: " + enabled);

        // The flag and the preview state are updated before the engine, so they change even if the
        // engine call fails.
        cameraEnabled = enabled;
        Logger.info("PKV2-I: [PrivateChat] 💾 本地视频状态已记录: " + enabled);

        ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
        if (channelMgr != null) {
            channelMgr.setPreviewVideoEnabled(enabled);
            Logger.info("[PrivateChat] 💾 用户视频设置已保存到预览状态: " + enabled);

            try {
                RtcEngine rtcEngine = channelMgr.getRtcEngine();
                if (rtcEngine != null) {
                    Logger.info("[PrivateChat] 📹 RTC引擎存在，设置本地视频: " + enabled);
                    int result;

                    // Only the local view is rebound; layout checks are skipped so the small
                    // window does not appear early.
                    if (enabled) {
                        Logger.info("PKV2-I: [PrivateChat] 🔄 恢复摄像头，只更新本地视频Canvas，不重新设置布局");
                        VideoViewManager videoViewManager = VideoViewManager.getInstance();
                        if (videoViewManager != null) {
                            // Local goes to the main view in right mode and to the small window
                            // otherwise.
                            if (videoPositionRight) {
                                setupLocalVideoToMainView(videoViewManager);
                            } else {
                                applyLocalVideoToSmallWindow(videoViewManager, true);
                            }
                        } else {
                            // Without a view manager, a full setupCanvas() runs instead.
                            Logger.warn("PKV2-W: [PrivateChat] VideoViewManager为空，使用完整设置流程");
                            setupCanvas();
                        }

                        // 应用不在后台时才恢复推流
                        if (FlutterPlayerPlugin.isInBackground()) {
                            // In the background the result is 0 but nothing is published.
                            Logger.info("PKV2-I: [PrivateChat] 🛡️ 应用在后台，跳过视频发布恢复");
                            result = 0; // 返回成功，但不执行推流操作
                        } else {
                            Logger.info("PKV2-I: [PrivateChat] 🔄 强制恢复本地推流状态（无论对方状态如何）");

                            // Capture and preview are turned on in the foreground regardless of
                            // remote state.
                            Logger.info("PKV2-I: [PrivateChat] 📹 启用视频采集 - enableLocalVideo(true)结果: " + rtcEngine.enableLocalVideo(true));
                            Logger.info("PKV2-I: [PrivateChat] 🎥 启动预览 - startPreview结果: " + rtcEngine.startPreview());

                            // Publishing options can only be updated in a joined channel.
                            boolean isChannelJoined = channelMgr.isMainChannelJoined();
                            Logger.info("PKV2-I: [PrivateChat] 🔍 检查频道状态 - 已加入: " + isChannelJoined);

                            if (isChannelJoined) {
                                ChannelMediaOptions options = new ChannelMediaOptions();
                                options.publishCameraTrack = true;
                                options.publishMicrophoneTrack = true;
                                Logger.info("PKV2-I: [PrivateChat] 📡 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + rtcEngine.updateChannelMediaOptions(options));
                                // The returned result is the unmute result.
                                result = rtcEngine.muteLocalVideoStream(false);
                                Logger.info("PKV2-I: [PrivateChat] 📡 取消静音 - muteLocalVideoStream(false)结果: " + result);
                            } else {
                                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 频道未加入，跳过updateChannelMediaOptions，等待频道加入成功后再更新");
                                result = 0;
                            }
                        }
                    } else {
                        // Disabling mutes first; the preview is stopped only if muting returned 0.
                        result = rtcEngine.muteLocalVideoStream(true);
                        Logger.info("PKV2-I: [PrivateChat] 📡 停止视频推流 - muteLocalVideoStream(true)结果: " + result);
                        if (result == 0) {
                            result = rtcEngine.stopPreview();
                            Logger.info("PKV2-I: [PrivateChat] 🎥 停止预览 - stopPreview结果: " + result);
                        }
                    }

                    Logger.info("PKV2-I: [PrivateChat] 📹 视频开关设置完成，结果: " + result + (result == 0 ? " (成功)" : " (失败)"));

                    // UI visibility changes only on success.
                    if (result == 0) {
                        Logger.info("PKV2-I: [PrivateChat] ✅ 视频开关设置成功: " + (enabled ? "开启摄像头" : "关闭摄像头"));

                        // 强制按私聊模式处理，不依赖容器的模式识别
                        PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
                        Logger.info("PKV2-I: [PrivateChat] 🔍 布局容器实例: " + (layoutContainer != null ? "存在" : "null"));

                        if (layoutContainer != null) {
                            Logger.info("PKV2-I: [PrivateChat] 🎭 当前布局模式: " + layoutContainer.getCurrentMode());

                            Logger.info("PKV2-I: [PrivateChat] 💡 用户摄像头状态: " + (enabled ? "开启" : "关闭"));
                            Logger.info("PKV2-I: [PrivateChat] 🎯 开始更新UI显示状态 - " + (enabled ? "显示视频画面" : "显示头像背景"));

                            Logger.info("PKV2-I: [PrivateChat] 🔧 强制按私聊模式处理，忽略容器返回的模式状态");

                            // 更新本地视频显示
                            Logger.info("PKV2-I: [PrivateChat] 📱 更新本地视频显示: " + (enabled ? "视频画面" : "头像背景"));
                            // Remote visibility keeps its current value.
                            setVideoVisibility(enabled, remoteCameraOn);

                            Logger.info("PKV2-I: [PrivateChat] ✅ 私聊模式UI更新完成");
                        } else {
                            Logger.warn("[PrivateChat] 无法获取布局容器，按私聊模式处理");
                            // With no container, setVideoVisibility finds none either and only
                            // logs.
                            setVideoVisibility(enabled, true); // 私聊模式：总是显示视频或头像
                        }
                    } else {
                        Logger.error("[PrivateChat] ❌ 视频开关设置失败: " + result);
                    }
                    return result;
                } else {
                    Logger.error("[PrivateChat] RTC引擎为空，无法控制视频");
                    return 1;
                }
            } catch (Exception e) {
                Logger.error("[PrivateChat] 视频开关设置异常: " + e.getMessage());
                return 1;
            }
        } else {
            Logger.error("[PrivateChat] 无法获取ChannelManager实例，无法保存视频状态");
            return 1;
        }
    }

    /**
     * 确保窗口可见（1秒超时保底机制）
     */
    public final void ensureVisibleWindow(View smallWindow, PlayerLayoutContainer layoutContainer) {
        // Runs 1000 ms after showSmallWindow began waiting for layout. It acts only when the given
        // window is still not VISIBLE and saved sizes exist.
        if (smallWindow.getVisibility() != View.VISIBLE) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒超时，布局监听器可能未触发，强制显示小窗");

            // 保底机制：即使监听器未触发，也要确保私聊布局已应用
            if (smallWidth > 0 && smallHeight > 0) {
                Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保私聊布局已应用（小窗尺寸: " + smallWidth + "x" + smallHeight + "）");
                // Layout and canvases are applied before showing the window.
                applyLayout();

                // 确保视频画布已正确设置
                Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：确保视频画布已正确设置");
                setupCanvas();

                // 远程用户未加入时清空大窗Canvas
                if (targetUid == 0) {
                    // With no target, a null remote canvas with uid 0 is set.
                    Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：远程用户未加入，清空大窗Canvas");
                    try {
                        VideoViewManager videoViewManager = VideoViewManager.getInstance();
                        if (videoViewManager != null && videoViewManager.getMainTextureView() != null) {
                            ChannelManager channelMgr = channelManager;
                            if (channelMgr != null && channelMgr.getRtcEngine() != null) {
                                VideoCanvas emptyCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
                                channelManager.getRtcEngine().setupRemoteVideo(emptyCanvas);
                                Logger.info("PKV2-I: [PrivateChat] ✅ 保底机制：大窗Canvas已清空");
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("PKV2-E: [PrivateChat] 保底机制：清空大窗Canvas失败: " + e.getMessage());
                    }
                }
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 保底机制：小窗尺寸未设置（" + smallWidth + "x" + smallHeight + "），跳过显示，等待参数设置完成");
                // Without saved sizes nothing is shown; the parameters must arrive first.
                return;
            }

            // 保底机制：强制显示小窗Container
            Logger.info("PKV2-I: [PrivateChat] 🔧 保底机制：显示小窗");
            // The container is shown after the backstop work.
            layoutContainer.showSmallWindow();
        }
    }

    /**
     * Stops the chat at most once at a time using the remoteVideoMuted flag; a call made while a
     * stop is running returns 0 at once.
     */
    public int requestStopPrivateChat() {
        Logger.info("🛑 结束私聊");

        // 🔧 竞态条件保护：检查是否已在停止过程中
        if (remoteVideoMuted) {
            // A stop is already running, so this call returns 0.
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ stopPrivateChat正在进行中，跳过重复调用");
            return 0;
        }

        // 设置停止标志
        remoteVideoMuted = true;
        // The flag is released in finally even when stopPrivateChat throws.
        Logger.info("PKV2-FIX: [PrivateChat] 🔒 已设置停止状态锁，开始清理流程");

        try {
            // 执行实际的清理逻辑
            int result = stopPrivateChat();
            return result;
        } finally {
            // 释放停止标志
            remoteVideoMuted = false;
            Logger.info("PKV2-FIX: [PrivateChat] 🔓 已释放停止状态锁");
        }
    }

    public void applyAvatarInfo() {
        try {
            // Only all four fields being null skips; empty strings still go through.
            if (selfName == null && selfAvatarUrl == null && targetName == null && targetAvatarUrl == null) {
                Logger.debug("PKV2-D: [PrivateChat] 无头像信息需要设置");
                return;
            }

            // Without a container nothing is drawn; setLayoutContainer can draw later only if
            // pending info was recorded.
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer == null) {
                Logger.debug("PKV2-D: [PrivateChat] PlayerLayoutContainer未创建，稍后在VideoView创建时设置头像");
                return;
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 立即设置头像信息到布局容器");
            updateAvatarDisplay();
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保头像信息设置失败: " + e.getMessage());
        }
    }

    /**
     * 将远程视频渲染到小窗口Canvas
     */
    public final void showRemoteWindow(VideoViewManager videoViewManager) {
        // Binds remote video for the stored target to the small window.
        setupRemoteVideoToSmallView(videoViewManager, targetUid);
    }

    public final void swapAvatarAndText() {
        try {
            Logger.info("🔄 切换头像和文字位置 - 当前模式: " + (videoPositionRight ? "右侧" : "左侧"));

            // Checks the cached field, though updateAvatarDisplay itself prefers the current
            // instance.
            if (layoutContainer == null) {
                Logger.warn("PlayerLayoutContainer为空，无法切换头像");
                return;
            }

            // 更新头像显示
            updateAvatarDisplay();

            Logger.info("✅ 头像和文字切换完成");

        } catch (Exception e) {
            Logger.error("❌ 切换头像和文字失败", e);
        }
    }

    /**
     * 确保TextureView可见
     */
    public final void ensureTextureViewVisible(VideoViewManager videoViewManager) {
        // Forces the view holding local video visible, opaque and raised with its parent, unless
        // the local camera is off, which keeps the avatar showing.
        try {
            // 检查用户本地摄像头设置
            ChannelManager channelMgr = channelManager != null ? channelManager : ChannelManager.getInstance();
            // A missing manager counts as camera on.
            boolean isLocalVideoOpen = (channelMgr == null) || channelMgr.isVideoEnabled();

            // A camera that is off leaves both views as they are.
            if (!isLocalVideoOpen) {
                // 用户本地摄像头已关闭，跳过TextureView可见性设置
                // 保持headerImageView的背景显示（头像显示）
                Logger.info("PKV2-I: [PrivateChat] 🚫 本地摄像头关闭，跳过TextureView可见性设置");
                return;
            }

            TextureView localTextureView;

            if (videoPositionRight) {
                // 本地视频在大窗口
                localTextureView = videoViewManager.getMainTextureView();
                Logger.info("PKV2-I: [PrivateChat] 🔍 确保大窗口TextureView可见（本地视频）");
            } else {
                // 本地视频在小窗口
                localTextureView = videoViewManager.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);
                Logger.info("PKV2-I: [PrivateChat] 🔍 确保小窗口TextureView可见（本地视频）");
            }

            // 基础可见性设置
            if (localTextureView != null) {
                // Z 10 raises the local view above lower siblings.
                localTextureView.setVisibility(View.VISIBLE);
                localTextureView.setAlpha(1.0f);
                localTextureView.setZ(10.0f); // 确保在最上层

                // 同时设置父容器（wrapper）的可见性
                ViewParent parent = localTextureView.getParent();
                // The parent wrapper is forced visible and opaque too.
                if (parent instanceof View) {
                    View wrapper = (View) parent;
                    wrapper.setVisibility(View.VISIBLE);
                    wrapper.setAlpha(1.0f);
                }

                // 触发TextureView刷新
                localTextureView.post(() -> {
                    localTextureView.requestLayout();
                    localTextureView.invalidate();
                    Logger.info("PKV2-I: [PrivateChat] ✅ TextureView刷新完成");
                });

                Logger.info("PKV2-I: [PrivateChat] ✅ 本地视频TextureView可见性已确保");
            } else {
                Logger.warn("PKV2-W: [PrivateChat] ⚠️ 本地视频TextureView为空");
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保TextureView可见性异常: " + e.getMessage());
        }
    }

    /**
     * 将本地视频设置到小窗口（不强制恢复）
     */
    public final void showSmallWindow(VideoViewManager videoViewManager) {
        // Unlike showSmallWindow(), this overload binds local video to the small window and does
        // not show it.
        applyLocalVideoToSmallWindow(videoViewManager, false);
    }

    /**
     * 摄像头切换
     */
    public int toggleCamera() {
        // Switches between front and rear cameras. On success it flips frontCamera and updates the
        // encoder mirror; otherwise it logs a description of the code. It returns the engine
        // result or 1.
        Logger.info("[PrivateChat] 📷 切换摄像头请求 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        if (channelManager == null) {
            Logger.info("[PrivateChat] ChannelManager为空，尝试获取实例");
            // A missing manager is filled from its singleton and stored.
            channelManager = ChannelManager.getInstance();
            if (channelManager == null) {
                Logger.error("[PrivateChat] 无法获取ChannelManager实例，摄像头切换失败");
                return 1;
            }
            Logger.info("[PrivateChat] 成功获取ChannelManager实例");
        }

        try {
            if (channelManager.getRtcEngine() == null) {
                Logger.error("[PrivateChat] ❌ RTC引擎为空，无法切换摄像头");
                return 1;
            }

            Logger.info("[PrivateChat] 📷 调用switchCamera...");
            // switchCamera returns 0 on success.
            int result = channelManager.getRtcEngine().switchCamera();
            Logger.info("[PrivateChat] 📷 switchCamera返回: " + result);

            if (result == 0) {
                // The flag flips only after success, so it matches the active camera.
                frontCamera = !frontCamera;
                Logger.info("[PrivateChat] ✅ 摄像头切换成功 → " + (frontCamera ? "前置" : "后置"));
                // The encoder mirror follows the new camera, without looking at isMirror.
                updateEncoderMirrorMode();
            } else {
                Logger.error("[PrivateChat] ❌ 摄像头切换失败，错误码: " + result);
                // Negative codes are looked up in getErrorDescription.
                Logger.error("[PrivateChat] ❌ 错误说明: " + getErrorDescription(result));
            }

            return result;
        } catch (Exception e) {
            Logger.error("[PrivateChat] 摄像头切换异常: " + e.getMessage());
            Logger.error("[PrivateChat] 异常堆栈: " + Log.getStackTraceString(e));
            return 1;
        }
    }

    /**
     * Moves the container into private-chat layout and arms first-frame waiting. Without a
     * measured container it posts applyLayoutWhenContainerReady, which retries until the container
     * has a size.
     */
    public final void applyLayout() {
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.warn("PKV2-W: [PrivateChat] PlayerManager为null，跳过布局检查");
                return;
            }

            VideoView videoView = playerManager.getVideoView();
            if (videoView == null) {
                Logger.warn("PKV2-W: [PrivateChat] VideoView为null，跳过布局检查");
                return;
            }

            PlayerLayoutContainer layoutContainer = videoView.getLayoutContainer();
            if (layoutContainer == null) {
                Logger.warn("PKV2-W: [PrivateChat] 布局容器为null，跳过布局检查");
                return;
            }

            int containerWidth = layoutContainer.getWidth();
            int containerHeight = layoutContainer.getHeight();
            
            // A zero-size container can only be positioned after layout.
            if (containerWidth > 0 && containerHeight > 0) {
                PlayerLayoutContainer.LayoutMode currentMode = layoutContainer.getCurrentMode();
                // Any mode other than private chat is switched, but only when saved sizes exist.
                if (currentMode != PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT) {
                    Logger.warn("PKV2-W: [PrivateChat] 当前布局模式不是私聊模式: " + currentMode + "，强制切换到私聊模式");
                    if (smallWidth > 0 && smallHeight > 0) {
                        // Sizes go in before the mode change, so the new layout uses them.
                        layoutContainer.setSmallWindowParams(smallWidth, smallHeight, rightViewTop, rightViewPos);
                        layoutContainer.setLayoutMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
                        Logger.info("PKV2-I: [PrivateChat] ✅ 已强制切换到私聊布局模式");
                        
                        // The window now waits for its first frame, with a 1000 ms fallback.
                        waitingForSmallWindowFirstFrame = true;
                        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");
                        
                        new Handler(Looper.getMainLooper()).postDelayed(() -> checkSmallWindowFirstFrameTimeout(), 1000);
                    } else {
                        Logger.warn("PKV2-W: [PrivateChat] 私聊布局参数未设置（smallVideoWidth=" + smallWidth 
                            + ", smallVideoHeight=" + smallHeight + "），无法切换布局");
                    }
                } else {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 布局已为私聊模式，无需切换");
                    
                    // 检查容器是否真的显示了
                    View rightVideoContainer = layoutContainer.getRightVideoContainer();
                    boolean isContainerVisible = false;
                    if (rightVideoContainer != null) {
                        int containerViewWidth = rightVideoContainer.getWidth();
                        int containerViewHeight = rightVideoContainer.getHeight();
                        int containerVisibility = rightVideoContainer.getVisibility();
                        // A container counts as visible only with positive size and VISIBLE.
                        isContainerVisible = (containerViewWidth > 0 && containerViewHeight > 0 && containerVisibility == View.VISIBLE);
                    }
                    
                    // A hidden container with saved sizes gets the layout prepared in a post;
                    // hidden without sizes, nothing happens.
                    if (!isContainerVisible && smallWidth > 0 && smallHeight > 0) {
                        Logger.info("PKV2-I: [PrivateChat] 🔍 容器未显示，应用布局参数");
                        // 重新应用布局参数，确保容器可见
                        new Handler(Looper.getMainLooper()).post(() -> prepareSmallWindowLayout(layoutContainer));
                    } else if (isContainerVisible) {
                        Logger.info("PKV2-I: [PrivateChat] ✅ 容器已显示，跳过布局应用，避免隐藏小窗");
                        
                        // 即使容器已显示，也要设置等待首帧标志
                        waitingForSmallWindowFirstFrame = true;
                        // A visible container still waits for a first frame, with a 1000 ms
                        // fallback.
                        Logger.info("PKV2-I: [PrivateChat] 🔒 容器已显示，但仍设置等待小窗首帧事件标志");
                        
                        new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameTimeout(), 1000);
                    }
                }

                // 验证二级容器状态（两种情况都需要）
                verifySecondaryContainer(layoutContainer);
            } else {
                // The container has no size yet, so it waits for layout.
                Logger.warn("PKV2-W: [PrivateChat] \u26a0\ufe0f 容器尺寸为0（" + containerWidth + "x" + containerHeight + "），等待容器尺寸准备好后再应用布局");
                // 等待容器尺寸准备好后再应用布局
                PlayerLayoutContainer finalLayoutContainer = layoutContainer;
                // Posted so layout can measure the container first.
                layoutContainer.post(() -> applyLayoutWhenContainerReady(finalLayoutContainer));
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 确保私聊布局应用异常: " + e.getMessage());
        }
    }

    /**
     * Second half of the connected-call switch. It binds the large view first and the small view
     * 50 ms later.
     */
    public final void finishViewSwitch(VideoViewManager videoViewManager) {
        try {
            // Right mode puts local on the main view and remote in the small window.
            if (videoPositionRight) {
                Logger.info("PKV2-I: [PrivateChat] 交换模式 - 本地→大窗，远程→小窗");
                setupLocalVideoToMainView(videoViewManager);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showRemoteWindow(videoViewManager);
                }, 50);
            } else {
                Logger.info("PKV2-I: [PrivateChat] 默认模式 - 远程→大窗，本地→小窗");
                // Left mode puts remote on the main view and local in the small window.
                showRemoteVideo(videoViewManager, targetUid);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showSmallWindow(videoViewManager);
                }, 50);
            }

            Logger.info("PKV2-I: [PrivateChat] ✅ 已接通状态的视图切换完成");
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 视图切换失败: " + e.getMessage());
        }
    }

    /**
     * Empties local and remote canvases, then rebinds by position 100 ms later. From resume, the
     * small view is bound about 150 ms after this call, or 200 ms when the Surface had to be
     * waited for.
     */
    public final void switchConnectedViews(VideoViewManager videoViewManager) {
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行已接通状态的视图切换");
        
        // No engine, so neither clearing nor rebinding happens.
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.error("PKV2-E: [PrivateChat] channelManager或rtcEngine为null，无法切换视图");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] 清空大窗的本地预览绑定");
        try {
            // The local canvas is detached from any view.
            VideoCanvas clearCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0);
            int result = channelManager.getRtcEngine().setupLocalVideo(clearCanvas);
            Logger.info("PKV2-I: [PrivateChat] ✅ 大窗本地预览清空结果: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 清空大窗本地预览失败: " + e.getMessage());
        }
        
        Logger.info("PKV2-I: [PrivateChat] 清空远程视频的旧绑定 (targetUid=" + targetUid + ")");
        try {
            // Uses targetUid as it is, even when 0.
            VideoCanvas clearRemoteCanvas = new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, targetUid);
            int result = channelManager.getRtcEngine().setupRemoteVideo(clearRemoteCanvas);
            Logger.info("PKV2-I: [PrivateChat] ✅ 远程视频旧绑定清空结果: " + result);
        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 清空远程视频旧绑定失败: " + e.getMessage());
        }
        
        // Rebinding runs 100 ms later so the cleared bindings take effect first.
        new Handler(Looper.getMainLooper()).postDelayed(() -> finishViewSwitch(videoViewManager), 100);
    }
}
