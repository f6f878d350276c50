package app.privatechat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import logging.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.player.VideoViewManager;
import z.EffectModels.ChannelRole;

/**
 * 私聊状态机核心控制器
 * 职责：
 * 1. 维护私聊状态
 * 2. 加入私聊频道
 * 3. 控制远程音视频流订阅
 * 4. 处理小窗布局
 */
public class PrivateChatController {

    public ChannelManager channelManager;

    public EventManager eventDispatcher;

    // ========== 状态标志位 ==========

    /**
     * 私聊激活状态
     */
    public boolean privateChatActive = false;

    public volatile boolean isRemoteUserJoined = false;  // 远程用户是否已加入

    /**
     * 主画面位置: false=左侧(默认), true=右侧
     */
    public boolean videoPositionRight = false;

    /**
     * Canvas绑定状态
     */
    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    // ========== UID ==========
    public int localUid = 0;              // 本地UID
    public int targetUid = 0;             // 目标用户UID（远程用户）

    // ========== 渲染参数 ==========
    public int smallWidth = 0;            // 小窗宽度 (px)
    public int smallHeight = 0;           // 小窗高度 (px)
    public int leftHeadWidth = 0;         // 左侧头像宽度 (px)
    public int leftHeadHeight = 0;        // 左侧头像高度 (px)
    public int rightHeadWidth = 0;        // 右侧头像宽度 (px)
    public int rightHeadHeight = 0;       // 右侧头像高度 (px)
    public int rightViewTop = 0;          // 右侧view的top位置 (px)
    public int rightViewPos = 0;          // 右侧view的位置 (px)
    public int frameRate = 15;            // 帧率 (fps)

    // ========== 远程视频状态 ==========
    public boolean remoteCameraOn = true;     // 远程摄像头状态
    public boolean remoteAudioEnabled = true; // 远程麦克风状态
    public boolean privateCameraEnabled = true; // 用户摄像头开关状态
    public volatile boolean fromPreviewMode = false; // 是否从预览模式切换

    // ========== 小窗首帧 ==========
    public volatile boolean waitingForSmallWindowFirstFrame = false; // 是否在等待小窗首帧事件
    public volatile boolean smallWindowShowScheduled = false;        // 延迟显示小窗是否已调度
    public Handler delayedShowHandler = null;
    public Runnable delayedShowRunnable = null;

    public final AtomicBoolean operationInProgress = new AtomicBoolean(false);

    // ========== 频道参数 ==========
    public String channelName = "";
    public String userName = "";
    public String channelName2 = "";      // 副频道名称
    public String token = "";             // 副频道Token

    /**
     * 处理首帧事件，收到小窗首帧后显示小窗
     */
    public final void handleFirstFrameEvent(Object event) {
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

                if ("secondary".equals(channelType)) {
                    Logger.info("PKV2-I: [PrivateChat] ✅ 检测到副频道首帧（通过channelType），是小窗首帧");
                } else if ("right".equals(position) || "bottom".equals(position)) {
                    if (playMode == null || playMode.intValue() != 7) {
                        return;
                    }
                    Logger.info("PKV2-I: [PrivateChat] ✅ 检测到右侧/底部首帧（通过position），是小窗首帧");
                } else {
                    // 主频道首帧：延迟显示小窗
                    if (playMode != null && playMode.intValue() == 7 && "main".equals(channelType)) {
                        if (smallWindowShowScheduled) {
                            Logger.debug("PKV2-D: [PrivateChat] 延迟显示小窗已调度，跳过重复的首帧事件");
                            return;
                        }
                        Logger.info("PKV2-I: [PrivateChat] ⚠️ 检测到主频道首帧（远程视频），延迟显示小窗（降级方案）");
                        smallWindowShowScheduled = true;
                        delayedShowHandler = new Handler(Looper.getMainLooper());
                        delayedShowRunnable = () -> showSmallWindowAfterDelay();
                        delayedShowHandler.postDelayed(delayedShowRunnable, 500L);
                    }
                    return;
                }

                Logger.info("PKV2-I: [PrivateChat] 🎬 收到小窗首帧事件，现在显示小窗");
                onSmallWindowFirstFrame();
                waitingForSmallWindowFirstFrame = false;
                new Handler(Looper.getMainLooper()).post(() -> showSmallWindow());
                return;
            }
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
        if (eventDispatcher != null) {
            Map<String, Object> values = new HashMap<>();
            values.put("isActive", false);
            eventDispatcher.dispatchEvent("onPrivateChatStateChanged", values);
        }
    }

    public boolean getPositionSwitchable() {
        return privateCameraEnabled;
    }

    /**
     * 通知主画面位置已切换
     */
    public final void notifyPositionSwitched() {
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

        Logger.info("PKV2-I: [PrivateChat] 🔄 远程用户音频状态变化 - UID: " + uid +
                ", State: " + state + ", Reason: " + reason);
        Logger.info("PKV2-I: [PrivateChat] 🔍 当前isRemoteAudioEnabled状态: " + remoteAudioEnabled);

        // STOPPED(0), STARTING(1), DECODING(2)
        boolean newAudioEnabled;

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
        Logger.info("PKV2-FIX: [PrivateChat] 🎉 远程用户加入回调: uid=" + uid + ", 目标用户: " + targetUid);

        // 验证UID
        if (uid == targetUid) {
            Logger.info("PKV2-FIX: [PrivateChat] ✅ 目标用户已加入频道，开始设置远程视频画布");

            //更新远程用户已加入标志
            this.isRemoteUserJoined = true;

            // 手动订阅目标用户的音视频流
            if (channelManager != null && channelManager.getRtcEngine() != null) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔔 手动订阅目标用户的视频流");
                try {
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
            mainHandler.post(() -> setRemoteVideoCanvas(uid));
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
            Logger.info("PKV2-DIAG: [PrivateChat] 🔄 远程用户视频状态变化 - UID: " + uid +
                    ", State: " + state + "(" + (state == 0 ? "STOPPED" : state == 1 ? "STARTING" : state == 2 ? "DECODING" : "UNKNOWN") + ")" +
                    ", Reason: " + reason + "(" + (reason == 3 ? "REMOTE_MUTED" : reason == 5 ? "REMOTE_UNMUTED" : reason == 6 ? "LOCAL_MUTED" : String.valueOf(reason)) + ")");

            boolean newRemoteCameraOn;

            // 根据State判断视频是否可用
            if (state == 0) { // STOPPED
                newRemoteCameraOn = false;
                Logger.warn("PKV2-DIAG: [PrivateChat] 🚫 远程用户关闭了摄像头 (state=STOPPED, reason=" + reason + ")");
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 这可能导致对方看不到我方画面而挂断！检查本地推流是否正常");
            } else if (state == 1) { // STARTING
                // 启动中不更新UI，等待解码完成
                Logger.info("PKV2-I: [PrivateChat] 🎥 远程用户视频启动中 (state=STARTING, reason=" + reason + ") - 等待解码，不更新UI");
                return; // 直接返回，不更新任何UI
            } else if (state == 2) { // DECODING
                newRemoteCameraOn = true;
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 远程用户视频正在播放 (state=DECODING, reason=" + reason + ")");
                Logger.info("PKV2-DIAG: [PrivateChat] ✅ 我方能看到对方的画面");
                if (fromPreviewMode) {
                    Logger.info("PKV2-I: [PrivateChat] ⏱️ 检测到从预览模式切换，延迟100ms后重新绑定视频");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> rebindRemoteVideo(), 100L);
                } else {
                    // 只更新远程视频画布的显示位置和缩放模式，不重新设置整个Canvas
                    Logger.info("PKV2-I: [PrivateChat] 📺 远程视频恢复，只更新远程视频Canvas，不重新设置整个Canvas");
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
                remoteCameraOn = newRemoteCameraOn;
                Logger.info("PKV2-I: [PrivateChat] ✅ 远程用户视频状态已更新: " + remoteCameraOn);

                // 在UI线程中刷新远程用户状态
                final boolean currentRemoteCameraOn = newRemoteCameraOn;
                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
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
        if (channelManager == null) {
            Logger.error("❌ ChannelManager未初始化");
            return 3;
        }

        try {
            // 使用ChannelManager加入私聊频道
            int result = channelManager.joinMainChannel(
                    channelName2,
                    token,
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
        if (!privateChatActive) {
            Logger.info("PKV2-I: [PrivateChat] onResumeFromBackground - 私聊未激活，跳过");
            return;
        }

        Logger.info("PKV2-I: [PrivateChat] 🔄 从后台恢复 - 开始检查并恢复视频状态");
        Logger.info("PKV2-I: [PrivateChat] 📊 状态: isRemoteUserJoined=" + isRemoteUserJoined +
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
        if (!isRemoteUserJoined || targetUid == 0) {
            Logger.info("PKV2-I: [PrivateChat] 远程用户未加入(isRemoteUserJoined=" + isRemoteUserJoined +
                    ", targetUid=" + targetUid + ")，跳过视图重绑定（可能还在等待接通）");
            return;
        }

        TextureView videoCanvasContainer = viewManager.getMainTextureView();
        if (videoCanvasContainer != null) {
            // 检查 Surface 是否准备好：已可用则立即执行，否则等待 SurfaceTextureListener
            if (videoCanvasContainer.isAvailable()) {
                Logger.info("PKV2-I: [PrivateChat] 🔄 Surface已可用，立即执行已接通状态的视图切换");
                switchConnectedViews(viewManager);
            } else {
                Logger.info("PKV2-I: [PrivateChat] ⏳ Surface未准备好，等待 SurfaceTextureListener 回调");
                videoCanvasContainer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        // 检查私聊是否仍处于活跃状态
                        if (!PrivateChatController.isPrivateChatActive(PrivateChatController.this)) {
                            Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 私聊已结束，忽略已接通状态的Surface回调");
                            videoCanvasContainer.setSurfaceTextureListener(null);
                            return;
                        }

                        // Surface 准备好后，延迟执行视图切换
                        Logger.info("PKV2-I: [PrivateChat] 🔥 Surface准备就绪，延迟50ms后执行视图切换");
                        videoCanvasContainer.setSurfaceTextureListener(null); // 移除监听器
                        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                        mainHandler.postDelayed(() -> PrivateChatController.switchViewsWhenSurfaceReady(
                                PrivateChatController.this, viewManager), 50L);
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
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
        applyLayout();
    }

    /**
     * 应用布局参数（小窗口、头像大小、位置）
     *
     * @param layoutParams Flutter 传递的布局参数
     */
    public final void applyLayoutParams(Map layoutParams) {
        Logger.info("PKV2-I: [PrivateChat] 🔧 开始解析布局参数");

        // 提取布局参数（统一使用px单位）
        if (layoutParams.containsKey("smallW")) {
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

}
