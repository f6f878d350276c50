package app.privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import java.util.Map;

/**
 * 私聊控制器
 * - Canvas 状态机（NOT_SET / SETTING / SET_LOCAL_ONLY / SET_REMOTE_ONLY / SET_COMPLETE）
 * - 私聊布局、头像与小窗显示
 */
public class PrivateChatController {

    // 核心状态
    public boolean privateChatActive = false;
    public boolean videoPositionRight = false;
    // Canvas状态 - 指示视频画布是否已正确配置
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long canvasSetupTime = 0L; // Canvas设置完成时间

    // Canvas状态枚举
    public enum CanvasState {
        NOT_SET,            // 未设置
        SETTING,            // 正在设置
        SET_LOCAL_ONLY,     // 仅本地视频
        SET_REMOTE_ONLY,    // 仅远程视频
        SET_COMPLETE        // 完全设置
    }

    // UI相关属性
    public String selfName = "";
    public String selfAvatarUrl = "";
    public String targetName = "";
    public String targetAvatarUrl = ""; // 对方头像URL
    // 头像信息已保存，等待容器创建后应用
    public boolean avatarInfoPending = false;

    public int leftHeadWidth = 0;
    public int leftHeadHeight = 0;
    public int rightHeadWidth = 0;
    public int rightHeadHeight = 0;
    public int stateCode = 0;

    public String channelName = "";
    public String token = "";
    public int uid = 0;
    public int targetUid = 0;
    public int width = 1280;
    public int height = 720;
    public int fps = 15;
    public String callType = ""; // 通话类型

    // 辅助变量
    public volatile boolean joining = false;
    public ChannelManager channelManager;
    public EventManager eventDispatcher;
    public PlayerLayoutContainer layoutContainer;

    // 首帧延迟显示相关变量
    public volatile boolean waitingForSmallWindowFirstFrame = false; // 是否等待小窗首帧事件
    public volatile boolean delayedShowPending = false; // 延迟显示回调是否已调度
    public Handler mainHandler = null; // 主线程Handler
    public Runnable pendingRunnable = null; // 延迟显示Runnable

    // 摄像头状态管理
    public boolean frontCamera = true; // true=前置摄像头，false=后置摄像头

    // 镜像设置（由 setMirrorMode 保存）
    public boolean localCameraEnabled = true;


    public final void onDelayedShow() {
        delayedShowPending = false;
        mainHandler = null;
        pendingRunnable = null;

        // 确认当前状态
        if (!privateChatActive || !waitingForSmallWindowFirstFrame) {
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
        Logger.info("[PrivateChat] 🔄 重置摄像头为前置 (当前: " + (frontCamera ? "前置" : "后置") + ")");

        try {
            if (channelManager == null || channelManager.getRtcEngine() == null) {
                Logger.warn("[PrivateChat] ⚠️ 无法重置摄像头：ChannelManager或RtcEngine为空");
                return;
            }

            // 如果当前不是前置摄像头，切换为前置
            if (!frontCamera) {
                Logger.info("[PrivateChat] 📷 当前是后置摄像头，切换到前置");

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
        // 第一步：立即应用私聊布局参数
        layoutContainer.applyPrivateLayoutParams();
        Logger.info("PKV2-I: [PrivateChat] ✅ 已确保私聊布局参数应用");

        // 第二步：设置等待小窗首帧事件标志
        waitingForSmallWindowFirstFrame = true;
        Logger.info("PKV2-I: [PrivateChat] 🔒 设置等待小窗首帧事件标志，小窗将在首帧后显示");

        // 第三步：延迟1秒后检查降级状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> checkFirstFrameDelayed(), 1000);
    }

    /**
     * 检查首帧延迟状态：仍在等待首帧则直接显示小窗
     */
    public final void checkFirstFrameTimeout() {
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
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 1秒内未收到首帧事件，直接显示小窗（可能本地视频已在播放）");
            waitingForSmallWindowFirstFrame = false;
            showSmallWindow();
        }
    }

    /**
     * 检查首帧延迟状态：仍在等待首帧则直接显示小窗
     */
    public final void checkSmallWindowFirstFrameTimeout() {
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
            PlayerManager manager = PlayerManager.getInstance();

            // 条件1：私聊模式激活
            if (manager == null || manager.getPlayMode() != 7) {
                return;
            }

            // 条件2：slot必须可见
            if (slot == null || !slot.isVisible2()) {
                return;
            }

            // 条件3：右侧容器必须可见
            if (rightContainer == null || rightContainer.getVisibility() != View.VISIBLE) {
                return;
            }

            // 条件4：alpha需要恢复（避免重复设置）
            float currentAlpha = slot.getContainer().getAlpha();
            if (currentAlpha < 1.0f) {
                Logger.info("PKV2-FIX: [PrivateChat] 🔧 恢复副槽位alpha: " + currentAlpha + " → 1.0 (严格遵守所有条件)");
                slot.setContainerAlpha(1.0f);
                slot.onFirstFrameReceived2();
            }

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] 恢复副槽位alpha异常: " + e.getMessage());
        }
    }

    public final void onPendingActionTimer() {
        performPendingAction();
    }

    /**
     * 私聊模式下立即恢复副槽位及右侧容器的alpha
     */
    public final void restoreSubSlotAlphaImmediately() {
        try {
            PlayerManager manager = PlayerManager.getInstance();
            if (manager != null && manager.getPlayMode() == 7) {
                VideoViewManager videoViewManager = VideoViewManager.getInstance();
                if (videoViewManager != null) {
                    VideoViewSlot slot = videoViewManager.getValidSubSlot();
                    if (slot != null && slot.isVisible2()) {
                        float currentAlpha = slot.getContainer().getAlpha();
                        Logger.info("PKV2-DEBUG: [PrivateChat] 🔍 restoreSubSlotAlphaImmediately - currentAlpha: " + currentAlpha);
                        if (currentAlpha < 1.0f) {
                            Logger.info("PKV2-FIX: [PrivateChat] 🔧 立即恢复副槽位alpha: " + currentAlpha + " → 1.0");
                            slot.setContainerAlpha(1.0f);
                            slot.onFirstFrameReceived2();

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
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：检查并确保Canvas设置执行");
            checkCanvasSetup();
        }
    }

    /**
     * 重试Canvas设置
     */
    public final void retryCanvasSetup() {
        if (privateChatActive) {
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 延迟重试：确保Canvas设置执行");
            setupCanvas();
        }
    }

    /**
     * 设置远程视频画布
     */
    public final void setupRemoteVideoCanvas(int gravity) {
        try {
            VideoViewManager manager = VideoViewManager.getInstance();
            if (manager != null) {
                // 根据远程视频当前位置设置初始状态
                if (videoPositionRight) {
                    Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→小窗");
                    setupRemoteVideoToSmallView(manager, gravity);
                } else {

                    Logger.info("PKV2-FIX: [PrivateChat] 📺 配置: 远程视频→大窗");
                    showRemoteVideo(manager, gravity);
                }

                // 更新Canvas状态机（仅当前状态为SET_LOCAL_ONLY时才更新为SET_COMPLETE）
                if (canvasState == CanvasState.SET_LOCAL_ONLY) {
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
        Logger.info("[PrivateChat] 设置镜像模式 - isMirror: " + isMirror + " (反转逻辑：实际" + (isMirror ? "DISABLED不镜像" : "ENABLED镜像") + ")");

        // 保存镜像状态
        localCameraEnabled = isMirror;

        // 如果私聊已经启动，立即应用镜像设置
        if (privateChatActive) {
            Logger.info("[PrivateChat] 私聊正在进行，立即应用镜像设置");
            applyMirrorMode("用户设置镜像");
        } else {
            Logger.info("[PrivateChat] 私聊未激活，设置已保存，将在下次私聊开始时应用");
        }

        return 0; // 成功
    }

    /**
     * 设置头像信息及头像尺寸，容器未创建时保存待后续应用
     */
    public void setAvatarInfo(Map map) {
        Logger.info("👤 设置头像信息: " + map);
        try {
            if (map.containsKey("selfName")) {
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

            if (layoutContainer == null) {
                Logger.info("PKV2-I: 👤 PlayerLayoutContainer未创建，保存头像信息，等待容器创建后应用");
                avatarInfoPending = true;
                return;
            }
            updateAvatarDisplay();
            avatarInfoPending = false;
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
        if (eventDispatcher != null) {
            eventDispatcher.addListener("firstFrame", (method, data) -> forwardCallback(method, data));
            Logger.info("PKV2-I: [PrivateChat] ✅ 已注册首帧事件监听器");
        }
    }

    public final void showSmallWindowNow() {
        showSmallWindow();
    }

    /**
     * 解析并应用通话参数
     */
    public final void parseCallParams(Map call) {

        // 更新Token和频道ID
        token = (String) call.get("token");
        channelName = (String) call.get("channelId");

        // 更新渲染参数
        Object uidObj = call.get("uid");
        if (uidObj != null) {
            uid = ((Number) uidObj).intValue();
        } else {
            Object selfUidObj = call.get("selfUid");
            uid = selfUidObj != null ? ((Number) selfUidObj).intValue() : 0;
        }
        Object targetUidObj = call.get("targetUid");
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
            width = ((Number) call.get("width")).intValue();
        }
        if (call.containsKey("height")) {
            height = ((Number) call.get("height")).intValue();
        }
        if (call.containsKey("fps")) {
            fps = ((Number) call.get("fps")).intValue();
        }
        if (call.containsKey("callType")) {
            callType = (String) call.get("callType");
            Logger.info("PKV2-I: [PrivateChat] 通话类型: " + callType + ", 是否为视频通话: " + "CALL_TYPE_VIDEO".equals(callType));
        } else {
            // 通话类型未知，清空
            callType = "";
            Logger.warn("PKV2-W: [PrivateChat] 未传递callType参数，将使用默认音频路由");
        }

        // 更新布局参数
        applyLayoutParams(call);
        // 处理MIC按钮逻辑
        applyMicLayout();

        // 设置头像信息
        applyAvatarInfo();

    }

    /**
     * 重新加入RTC频道（使用当前设置的参数）
     */
    public final void rejoinChannel() {
        try {
            if (channelManager == null || token == null || channelName == null) {
                Logger.error("❌ 频道管理器或参数为空，无法重新加入频道");
                return;
            }

            // 检查是否正在处理重新加入，防止重复调用
            if (joining) {
                Logger.info("🚫 正在处理频道加入，跳过重复调用");
                return;
            }

            Logger.info("🔄 检查频道状态并重新加入");
            String currentChannelId = channelManager.getMainChannelId();
            boolean isMainChannelJoined = channelManager.isMainChannelJoined();

            Logger.info("🎯 当前频道状态 - ID: " + currentChannelId + ", 已加入: " + isMainChannelJoined);
            Logger.info("🎯 目标频道ID: " + channelName);
            // 如果当前频道就是目标频道且已加入，则无需重新加入

            if (!isMainChannelJoined || !channelName.equals(currentChannelId)) {

                joining = true; // 设置加入标志位
                new Handler(Looper.getMainLooper()).postDelayed(() -> rejoinTargetChannel(), 100);

            } else {
                Logger.info("✅ 已在目标频道且连接正常，无需重新加入");

                // 确保播放模式正确
                PlayerManager manager = PlayerManager.getInstance();
                if (manager != null) {
                    Logger.info("🎯 频道已连接，确保播放模式为私聊模式");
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
            boolean isLightMusic = channelManager.isVideoEnabled();

            Logger.info("PKV2-I: [PrivateChat] 🎯 设置初始视频可见性 - 继承预览状态: " + isLightMusic);

            // 设置视频可见性
            setVideoVisibility(isLightMusic, true);

            Logger.info("PKV2-I: [PrivateChat] ✅ 初始视频可见性设置完成 - 本地视频: " + (isLightMusic ? "显示画面" : "显示头像") +
                    ", 远程视频: 显示画面");

        } catch (Exception e) {
            Logger.error("PKV2-E: [PrivateChat] ❌ 设置初始视频可见性失败: " + e.getMessage());
        }
    }
}
