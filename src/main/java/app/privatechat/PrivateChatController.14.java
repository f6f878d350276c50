package app.privatechat;

import android.content.Context;
import android.view.View;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoView;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import app.plugin.FlutterPlayerPlugin;

/**
 * 私聊控制器类
 * 专门处理1对1私聊功能
 */
public class PrivateChatController {

    /** 私聊结束时间戳 */
    public static volatile long frameTimestamp;

    /** 私聊频道管理器 */
    public ChannelManager channelManager;

    /** 私聊是否已激活 */
    public boolean isPrivateChatActive = false;

    /** 本地视频是否位于大窗口 */
    public boolean isVideoPositionRight = false;

    /** 私聊开始初始化时间戳 */
    public long chatStartTime = 0L;

    /** Canvas设置状态 */
    public volatile CanvasState canvasSetupState = CanvasState.NOT_SET;

    /** Canvas设置时间戳 */
    public volatile long canvasSetupTime = 0L;

    /** Canvas设置次数 */
    public volatile int canvasSetupAttempts = 0;

    public String channelName = "";

    public int channelUid = 0;

    /** 私聊频道信息，非空表示私聊已完成初始化 */
    public String channelName2 = "";

    /** 远程用户UID */
    public int targetUid = 0;

    /** 远程用户视频是否已开启 */
    public volatile boolean remoteVideoStarted = false;

    /** 是否在等待首帧事件 */
    public volatile boolean waitingFirstFrame = false;

    /** 远程用户是否已加入 */
    public volatile boolean isRemoteUserJoined = false;

    /** 是否正在显示小窗 */
    public volatile boolean isShowingSmallWindow = false;

    /** 上次显示小窗的时间 */
    public long lastShowSmallWindowTime = 0L;

    /** 远程用户视频状态 */
    public boolean remoteVideoOn = true;

    /** 远程用户音频状态 */
    public boolean remoteAudioOn = true;

    /** 本地预览状态 */
    public volatile boolean localPreviewActive = false;

    /** Canvas设置状态 */
    public enum CanvasState {
        NOT_SET,
        SETTING,
        SET_LOCAL_ONLY,
        SET_REMOTE_ONLY,
        SET_COMPLETE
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
        isRemoteUserJoined = false;
        Logger.info("PKV2-FIX: [PrivateChat] 🔄 已清理远程用户加入状态");

        // 清理所有pending任务并立即重置状态
        PlayerLayoutContainer layoutCtn = PlayerLayoutContainer.getCurrentInstance();
        if (layoutCtn != null) {
            layoutCtn.cancelPendingTasks();
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 已清理所有pending任务");

            // ⭐ 立即重置小窗显示状态（保持isSmallWindowAllowedToShow）
            layoutCtn.resetSmallWindowShown();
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
            if (playerManager != null && playerManager.getVideoSlotManager() != null) {
                Logger.info("🔥🔥🔥 [2025-12-28修复] 无条件强制重置视频槽位首帧状态（对方挂断场景防护）");
                playerManager.getVideoSlotManager().resetFirstFrameState();
                Logger.info("🔥🔥🔥 [2025-12-28修复] 重新创建主槽位TextureView（防止Surface污染）");
                playerManager.getVideoSlotManager().recreateMainTextureView();
            }

            // 非激活状态下仅执行清理，跳过时长检查
            if (!isPrivateChatActive) {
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
                    layoutContainer.setPrivateChatRect(0, 0, 0, 0);
                    Logger.info("PKV2-I: [PrivateChat] ✅ 已重置布局容器状态（私聊未激活场景）");
                }

                return 0;
            }

            // 判断是否为真实的私聊结束（至少持续一定时间）
            long currentTime = System.currentTimeMillis();
            long chatDuration = currentTime - chatStartTime;

            // ⭐ 检查是否有有效的频道信息（私聊已完成初始化）
            boolean hasValidChannelInfo = (channelName2 != null && !channelName2.isEmpty());

            // 持续时间很短（<2秒）且无有效频道信息时，视为误触发
            if (!hasValidChannelInfo && chatStartTime > 0 && chatDuration < 2000) {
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
            Logger.info("PKV2-I: [PrivateChat] ✅ 已清除视频画布，避免残留到PK副频道");

            // 清理所有私聊订阅状态
            ChannelManager cm = this.channelManager;
            if (cm != null) {
                cm.clearPrivateChatSubscriptions();
            }

            // 通知布局容器结束私聊模式
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                Logger.info("🔥 通知PlayerLayoutContainer结束私聊模式");
                layoutContainer.exitPrivateChatMode();
            }

            // 重置私聊参数
            isPrivateChatActive = false;
            chatStartTime = 0L;

            // 记录私聊结束的时间戳
            frameTimestamp = System.currentTimeMillis();
            Logger.info("PKV2-I: [PrivateChat] 🔥 记录私聊结束时间: " + frameTimestamp);

            // ⭐ 取消延迟显示私聊画面任务
            cancelDelayedShow();

            // 重置等待首帧事件标志
            this.waitingFirstFrame = false;
            Logger.info("PKV2-I: [PrivateChat] 🔄 私聊已停止，重置等待首帧事件标志");

            // 重置小窗显示标志位，确保下次通话能正常显示小窗
            this.isShowingSmallWindow = false;
            this.lastShowSmallWindowTime = 0;
            Logger.info("PKV2-FIX: [PrivateChat] 🔧 已立即重置小窗显示标志位（isShowingSmallWindow=false, lastShowSmallWindowTime=0），确保下次通话能正常显示");

            // 重置视频位置，准备下次通话
            this.isVideoPositionRight = false;
            // 重置本地预览状态，防止影响下次私聊
            this.localPreviewActive = false;

            // ⭐⭐⭐ 重置远程用户视频开启标志，准备下次通话
            this.remoteVideoStarted = false;
            // 重置预览音视频状态为默认值
            ChannelManager previewManager = this.channelManager;
            if (previewManager != null) {
                previewManager.setPreviewVideoEnabled(true);
                this.channelManager.setPreviewAudioEnabled(true);
                Logger.info("📱 预览状态已重置为默认值 - 视频: true, 音频: true");
            }

            remoteVideoOn = true;
            remoteAudioOn = true;
            Logger.info("📱 远程用户音视频状态已重置为默认值 - 视频: true, 音频: true");

            // 清理私聊UI布局
            clearPrivateChatUi();

            // 重置小窗显示状态，确保下次私聊能正常显示小窗
            PlayerLayoutContainer layoutContainer2 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer2 != null) {
                layoutContainer2.resetSmallWindowState();
                Logger.info("PKV2-I: [PrivateChat] 🔄 已重置小窗显示状态，确保下次通话能正常显示小窗");
            }

            // 重置私聊参数与Canvas设置状态，确保下次接通时状态干净
            resetPendingInfo();
            this.canvasSetupState = CanvasState.NOT_SET;
            this.canvasSetupTime = 0L;
            this.canvasSetupAttempts = 0;
            Logger.info("PKV2-I: [PrivateChat] 🔄 已重置Canvas设置状态追踪变量，确保第二次接通时能正确设置Canvas");

            // 仍处于私聊播放模式（7）时，切回模式0并重置主频道远程视频设置状态
            if (playerManager != null && playerManager.getPlayMode() == 7) {
                Logger.info("🔥🔥🔥 重置playMode: 7 -> 0，防止加入新房间时遗留私聊状态");
                playerManager.setPlayMode(0);
                playerManager.resetRemoteVideoSetup();
                Logger.info("🔥🔥🔥 重置主频道远程视频设置状态，防止使用旧TextureView");
            }
            PlayerLayoutContainer layoutContainer3 = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer3 != null) {
                Logger.info("🔥🔥🔥 彻底清理布局容器私聊参数，防止副频道显示私聊UI");
                // 重置私聊Rect为0
                layoutContainer3.setPrivateChatRect(0, 0, 0, 0);
                Logger.info("✅ 私聊参数已彻底清理，布局已重置");
            }
            Logger.info("✅ 私聊结束成功");
            notifyPrivateChatStopped();

            // 完整状态重置
            Logger.info("PKV2-FIX: [PrivateChat] 🧹 第二次接听修复：强制清理所有状态标志位");
            this.isRemoteUserJoined = false;  // 重置远程用户加入标志
            this.targetUid = 0;

            // ⭐ 重置画布设置状态
            this.canvasSetupState = CanvasState.NOT_SET;
            this.canvasSetupTime = 0;

            Logger.info("PKV2-FIX: [PrivateChat] ✅ 状态清理完成，第二次接听应该正常");
            Logger.info("PKV2-FIX: [PrivateChat]   - isRemoteUserJoined: " + this.isRemoteUserJoined);
            Logger.info("PKV2-FIX: [PrivateChat]   - targetUid: " + this.targetUid);
            Logger.info("PKV2-FIX: [PrivateChat]   - canvasSetupState: " + this.canvasSetupState);

            return 0;

        } catch (Exception e) {
            Logger.exception("❌ 结束私聊失败", e);
            return 1;
        }
    }

    /**
     * 取当前视频槽位，交给restoreSlotAlpha处理
     */
    public final void setupCanvasForView(View videoView) {

            VideoViewManager vvm = VideoViewManager.getInstance();
            if (vvm != null) {
                VideoViewSlot slot = vvm.getSlot();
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
        try {
            Logger.info("PKV2-DIAG: [PrivateChat] 🎨 执行Canvas设置 - isVideoPositionRight=" + isVideoPositionRight);

            // 获取本地视频状态信息
            boolean localOpen = true;
            ChannelManager cm = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            if (cm != null) {
                localOpen = cm.isLocalVideoEnabled();
            }
            Logger.info("PKV2-DIAG: [PrivateChat] 🔍 视频状态: 本地=" + localOpen +
                  ", 远程=" + remoteVideoOn);

            Logger.info("PKV2-DIAG: [PrivateChat] 📊 关键时刻：即将设置视频Canvas，对方能否看到我方画面取决于此步骤");

            // 🔑 关键：判断本地在大窗口还是小窗口
            if (isVideoPositionRight) {
                // 场景：本地视频在大窗口（isVideoPositionRight=true）
                Logger.info("PKV2-I: [PrivateChat] 📺 设置: 本地→大窗口, 远程→小窗口");

                // 设置本地视频到大窗口
                setupLocalVideoToMainView(vvm);

                // 设置远程视频到小窗口
                if (targetUid != 0) {
                    // 只在远程用户已加入时才设置远程视频到小窗口
                    if (isRemoteUserJoined) {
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
                    if (isRemoteUserJoined) {
                        Logger.info("PKV2-FIX: [PrivateChat] ✅ 远程用户已加入，设置远程视频→大窗");
                        showRemoteVideo(vvm, targetUid);
                    } else {
                        Logger.info("PKV2-FIX: [PrivateChat] ⏳ 远程用户尚未加入，等待onUserJoined回调");
                    }
                }
            }

            // 确保TextureView可见
            ensureTextureViewVisible(vvm);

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
        try {
            // 尝试从FlutterPlayerPlugin获取Context
            Context context = FlutterPlayerPlugin.getAppContext();

            if (context == null) {
                // 降级1：从PlayerLayoutContainer获取
                PlayerLayoutContainer container = PlayerLayoutContainer.getCurrentInstance();
                if (container != null) {
                    context = container.getContext();
                }
            }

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
                int result = Math.round(dp * density);

                Logger.info("[dpToPx] 输入: " + dp + "dp, 设备密度: " + density + ", 结果: " + result + "px");
                return result;
            } else {
                // 最后降级：使用密度倍数2.0
                Logger.warn("[dpToPx] 无法获取Context，使用默认密度2.0");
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
        int h = videoView.getHeight();

        if (w > 0 && h > 0) {
            Logger.info("PKV2-I: [PrivateChat] ✅ 布局重新应用完成（尺寸: " + w + "x" + h + "），显示小窗");
            container.showSmallWindow();

            // 等待额外的布局稳定时间后再处理视图
            videoView.postDelayed(() -> {
                setupCanvasForView(videoView);
            }, 100);
        } else {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ 布局重新应用后尺寸仍为0，继续等待");
        }
    }
}
