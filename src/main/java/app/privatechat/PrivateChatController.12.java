package app.privatechat;

import android.view.TextureView;
import android.view.View;

import logging.Logger;
import app.player.VideoViewManager;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

/**
 * 私聊控制器
 * 管理私聊模式的业务逻辑，包括：
 * - 私聊状态管理
 * - 用户信息管理
 * - Canvas 设置状态管理
 * - 视频窗口切换
 */
public class PrivateChatController {

    // ==================== 依赖管理器 ====================

    /** 频道管理器（持有RTC引擎） */
    public ChannelManager channelManager;

    // ==================== 私聊状态 ====================

    /** 私聊激活状态 */
    public boolean privateChatActive = false;

    /** 小窗位置（true=右，false=左） */
    public boolean videoPositionRight = false;

    /** Canvas设置状态：NOT_SET(未设置), SETTING(设置中), SET_LOCAL_ONLY(仅本地), SET_REMOTE_ONLY(仅远程), SET_COMPLETE(全部) */
    public volatile CanvasState canvasState = CanvasState.NOT_SET;

    /** Canvas设置时间戳 */
    public volatile long canvasSetupTime = 0L;

    /** Canvas设置尝试次数 */
    public volatile int canvasSetupAttempts = 0;

    // ==================== 用户信息 ====================

    /** 自己的昵称 */
    public String selfName = "";

    /** 自己的头像URL */
    public String selfAvatarUrl = "";

    /** 对方昵称 */
    public String targetName = "";

    /** 对方头像URL */
    public String channelName = "";

    /** 是否有待处理的头像信息 */
    public boolean audioMuted = false;

    // ==================== 小窗口布局参数 ====================

    /** 小窗口宽度 */
    public int smallWidth = 0;

    /** 小窗口高度 */
    public int smallHeight = 0;

    /** 左侧头像宽度 */
    public int leftHeadWidth = 0;

    /** 左侧头像高度 */
    public int leftHeadHeight = 0;

    /** 右侧头像宽度 */
    public int rightHeadWidth = 0;

    /** 右侧头像高度 */
    public int rightHeadHeight = 0;

    /** 右侧头像顶部位置 */
    public int rightViewTop = 0;

    /** 右侧头像左侧位置 */
    public int rightViewLeft = 0;

    // ==================== 通话信息 ====================

    /** 频道名 */
    public String channelName2 = "";

    /** 视频通话的 token */
    public String token = "";

    /** 本地用户 UID */
    public int localUid = 0;

    /** 目标用户 UID（私聊对方 UID） */
    public int targetUid = 0;

    /** 通话类型 */
    public String callType = "";

    // ==================== 其他状态 ====================

    /** 远程用户加入标记 */
    public volatile boolean remoteUserJoined = false;

    /** 摄像头方向（true=前置，false=后置） */
    public boolean frontCamera = true;

    /** 是否从预览模式切换过来的标志 */
    public volatile boolean fromPreviewMode = false;

    /** Canvas状态枚举 */
    public enum CanvasState {
        NOT_SET,          // 未设置
        SETTING,          // 设置中
        SET_LOCAL_ONLY,   // 仅本地Canvas已设置
        SET_REMOTE_ONLY,  // 仅远程Canvas已设置
        SET_COMPLETE      // 全部Canvas已设置
    }

    // ==================== Canvas设置方法 ====================

    /**
     * 设置视频画布（核心方法）
     * 包含完整的状态检查和配置逻辑
     */
    public void setupCanvas() {
        Logger.info("PKV2-DEBUG: [PrivateChat] ========== 开始设置私聊视频画布 ==========");
        Logger.info("[PrivateChat] 🎭 设置私聊视频画布 - isVideoPositionRight=" + videoPositionRight);

        // 设置开始状态
        canvasState = CanvasState.SETTING;
        canvasSetupTime = System.currentTimeMillis();
        boolean remoteCanvasSet = false;
        canvasSetupAttempts = 0;
        Logger.info("PKV2-DEBUG: [PrivateChat] 📊 Canvas设置状态已更新: SETTING, 时间: " + canvasSetupTime);

        // 检查必要组件
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.error("[PrivateChat] ChannelManager或RTC引擎为空，无法设置视频画布");
            canvasState = CanvasState.NOT_SET;
            Logger.info("PKV2-DEBUG: [PrivateChat] ========== Canvas设置失败（RTC引擎为空） ==========");
            return;
        }

        Logger.info("PKV2-DEBUG: [PrivateChat] ✅ ChannelManager和RTC引擎检查通过");

        try {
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
                PlayerManager playerManager = PlayerManager.getInstance();
                int currentLayoutMode = playerManager != null ? playerManager.getLayoutMode() : 0;

                if (currentLayoutMode == 8) {
                    Logger.info("PKV2-I: [PrivateChat] 🔥 检测到当前仍是预览模式，暂时保持本地视频在主窗口，等待远程用户加入后迁移");
                    fromPreviewMode = true;
                }
            }

            if (fromPreviewMode) {
                Logger.info("PKV2-I: [PrivateChat] 🔥 从预览模式切换：暂时保持本地视频在主窗口，等待远程用户加入后迁移");
            }
            applyLayout(); // 重新应用布局

            VideoViewManager vvm = VideoViewManager.getInstance();

            if (vvm == null) {
                Logger.error("[PrivateChat] VideoViewManager为空，无法设置视频画布");
                return;
            }

            // 仅记录布局容器和TextureView的状态，可见性由 showSmallWindowWithBorder() 统一处理
            try {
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
                canvasState = CanvasState.SET_LOCAL_ONLY;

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
                canvasState = CanvasState.SET_LOCAL_ONLY;

                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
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
                if (currentSmallView != null && !currentSmallView.isAvailable()) {
                    Logger.warn("PKV2-FIX: [PrivateChat] ⚠️ 小窗Surface未准备好，使用带等待机制的Canvas设置");
                    canvasState = CanvasState.SETTING;
                    Logger.info("PKV2-FIX: [PrivateChat] ⏳ Canvas设置进入等待状态，等待Surface准备好");
                    localCanvasSet = false;
                } else {
                    // 将本地视频设置到小窗
                    applyLocalVideoToSmallWindow(vvm, false);
                    canvasState = CanvasState.SET_LOCAL_ONLY;
                    localCanvasSet = true;
                }

                if (targetUid != 0) {
                    if (remoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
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
        Logger.info("PKV2-I: [PrivateChat] 🧹 清理待处理的头像信息和小窗状态");

        // 清理头像信息
        audioMuted = false;

        // 清理私聊用户信息
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        channelName = "";

        // 清理小窗口布局参数
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        rightViewTop = 0;
        rightViewLeft = 0;

        // 重置小窗口状态
        PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
        if (container != null) {
            container.resetSmallWindowState();
            Logger.info("PKV2-I: [PrivateChat] ✅ 已重置布局容器小窗状态");
        }

        Logger.info("PKV2-I: [PrivateChat] ✅ 待处理状态已完全清理");
    }

    /**
     * 重试设置远程视频到大窗口
     */
    public final void retryRemoteVideo(VideoViewManager vm, int targetUid) {
        Logger.info("PKV2-I: [PrivateChat] 🔄 重试设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(vm, targetUid);
    }

    /**
     * 设置私聊视频画布（带Surface准备等待机制）
     * 两个Surface都可用时立即设置，否则注册监听器等待
     */
    public final void setupCanvasWhenSurfaceReady() {
        Logger.info("PKV2-I: [PrivateChat] 🎭 设置私聊视频画布（带Surface等待）- isVideoPositionRight=" +
            videoPositionRight);

        // 检查必要组件
        if (channelManager == null || channelManager.getRtcEngine() == null) {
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
            TextureView smallView = vm.getSmallTextureViewForMode(StreamMode.PRIVATE_CHAT);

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
                applyCanvas(vm);
            } else {
                // Surface未准备好，注册监听器等待
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 部分Surface未准备好，注册监听器等待");
                Logger.warn("PKV2-DIAG: [PrivateChat] ⚠️ 视频推流可能延迟启动，对方可能看不到我方画面！");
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
        selfName = "";
        selfAvatarUrl = "";
        targetName = "";
        channelName = "";
        channelName2 = "";
        token = "";
        localUid = 0;
        targetUid = 0;
        callType = "";
        audioMuted = false;
        Logger.info("[PrivateChat] 🔄 hasPendingAvatarInfo已重置");

        // 重置小窗布局参数
        leftHeadWidth = 0;
        leftHeadHeight = 0;
        rightHeadWidth = 0;
        rightHeadHeight = 0;
        smallWidth = 0;
        smallHeight = 0;
        rightViewTop = 0;
        rightViewLeft = 0;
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
        try {
            Logger.info("[PrivateChat] 🎨 远程摄像头关闭 → 触发UI更新显示紫色背景+头像+名字 (主线程)");

            // 确保头像信息已设置
            if (PlayerLayoutContainer.getCurrentInstance() != null && (targetName != null || channelName != null)) {
                Logger.info("[PrivateChat] 🔧 确保头像信息已设置 - 对方名字: " + targetName +
                    ", 头像URL: " + channelName);
                updateAvatarDisplay();
            }

            setVideoVisibility(currentLocalVideoVisible, false);
            Logger.info("[PrivateChat] ✅ UI更新触发完成 - 本地: " + currentLocalVideoVisible + ", 远程: false");
        } catch (Exception e) {
            Logger.errorWithCause("[PrivateChat] ❌ UI更新失败: " + e.getMessage(), e);
        }
    }

}
