package privatechat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import logging.Logger;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.ChannelInfo;

/**
 * 多频道管理器 - 管理主频道和副频道
 */
public class ChannelManager extends SingletonBase {

    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx; // 扩展引擎用于多频道
    public RtcConnection secondaryConnection;

    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;

    public int playMode = 0;
    
    // 🔥 强制离开标志位：在forceLeaveAllChannels()中设置为true
    public volatile boolean isForceLeaving = false;
    public boolean previewVideoEnabled = true; // 预览时的视频开关状态
    public boolean audioEnabled = true; // 预览时的音频开关状态


    // 副频道加入状态标记
    public boolean secondaryJoined = false;

    // 主频道加入状态标记
    public boolean mainJoined = false;

    // 被禁言的用户UID集合
    public final Set<Integer> mutedUids = new HashSet<>();

    // 🔥 防重复离开主频道标志
    public volatile boolean isLeavingMain = false;
    /**
     * 副频道离开状态（用于中止副频道加入流程）
     */
    public volatile boolean leavingSecondaryChannel = false;

    /**
     * 等待中的副频道加入请求（稍后执行）
     */
    public PendingJoin pendingJoin = null;
    
    /**
     * 待执行的副频道加入请求数据类
     */
    public static class PendingJoin {
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.ChannelRole options;
        
        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ChannelRole options) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.options = options;
        }
    }

    // 🔧 防跨房间恢复：记录当前房间号
    public volatile String currentRoomId = "";

    public volatile long currentSeq = 0L;
    public volatile long cleanedSeqNo = 0L;
    public volatile String targetChannelId = "";
    
    // 频道映射
    public final Map<String, ChannelInfo> channelMap = new ConcurrentHashMap<>();

    // 事件分发器
    public EventManager eventDispatcher = EventManager.getInstance();

    // 主线程Handler
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 停止本地摄像头预览和推流
     * @return 操作结果状态码
     */
    public int stopLocalPreview() {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot stop preview");
            return 3;
        }
        
        try {
            Logger.info("PKV2-I: [Preview] Stopping local camera preview");
            
            // 重置摄像头到前置
            resetCameraToFront();
            
            // 停止预览前解绑视频画布，避免状态残留
            // 如果PrivateChatManager已经清理过，这里直接跳过
            try {
                boolean hasBeenCleared = PrivateChatController.isCanvasCleared();
                
                if (hasBeenCleared) {
                    Logger.info("PKV2-FIX: [Preview] ⏭️ 视频画布已被PrivateChatManager清理，跳过重复清理");
                    // 重置标志，为下次使用做准备
                    PrivateChatController.resetCanvasCleanupFlag();
                } else {
                    Logger.info("PKV2-I: [Preview] 🔄 清理本地视频画布，避免状态残留");
                    
                    // 清理本地视频状态（针对预览场景）
                    rtcEngine.setupLocalVideo(null);
                    
                    Logger.info("PKV2-I: [Preview] ✅ 本地视频画布已清理");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理视频画布时异常（可忽略）: " + e.getMessage());
            }
            
            int result = rtcEngine.stopPreview();
            
            if (result == 0) {
                // 停止预览后重置playMode和推流状态标志
            try {
                PlayerManager playerManager = PlayerManager.getInstance();
                if (playerManager != null) {
                    int currentMode = playerManager.getPlayMode();
                    
                    if (currentMode == 8) {
                        Logger.info("PKV2-I: [Preview] 🔄 检测到当前playMode=LOCAL_PREVIEW，重置为NONE");
                        
                        // 确保TextureView状态正确
                        try {
                            VideoViewManager videoViewManager = 
                                VideoViewManager.getInstance();
                            if (videoViewManager != null) {
                                VideoViewSlot mainSlot = videoViewManager.getMainSlot();
                                if (mainSlot != null) {
                                    View textureView = mainSlot.getTextureView();
                                    if (textureView != null) {
                                        // 检查alpha
                                        float alpha = textureView.getAlpha();
                                        if (alpha < 1.0f) {
                                            Logger.info("PKV2-I: [Preview] 🔄 检测到TextureView alpha=" + alpha + "，重置为1.0");
                                            textureView.setAlpha(1.0f);
                                        }
                                        
                                        // 检查可见性
                                        int visibility = textureView.getVisibility();
                                        if (visibility != View.VISIBLE) {
                                            Logger.info("PKV2-I: [Preview] 🔄 检测到TextureView不可见，设置为VISIBLE");
                                            textureView.setVisibility(View.VISIBLE);
                                        }
                                        
                                        Logger.info("PKV2-I: [Preview] ✅ TextureView状态已重置");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.warn("PKV2-W: [Preview] 重置TextureView状态时异常（可忽略）: " + e.getMessage());
                        }
                        
                        // 重置推流相关的mute状态
                        try {
                            Logger.info("PKV2-I: [Preview] 🔄 重置推流相关状态，确保状态完全清理");
                            
                            // 1. 重置视频mute状态为false
                            rtcEngine.muteLocalVideoStream(false);
                            Logger.info("PKV2-I: [Preview] ✅ 已重置视频静音状态为false");
                            
                            // 2. 重置音频mute状态为false
                            rtcEngine.muteLocalAudioStream(false);
                            Logger.info("PKV2-I: [Preview] ✅ 已重置音频静音状态为false");
                            
                            // 3. 已在频道中时，更新channel media options恢复推流设置
                            if (isMainChannelJoined()) {
                                try {
                                    Logger.info("PKV2-I: [Preview] 🔄 检测到已加入频道，更新publishCameraTrack状态");
                                    ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
                                    channelMediaOptions.publishCameraTrack = true;  // 恢复推流视频
                                    channelMediaOptions.publishMicrophoneTrack = true;  // 恢复推流音频
                                    int updateResult = rtcEngine.updateChannelMediaOptions(channelMediaOptions);
                                    Logger.info("PKV2-I: [Preview] ✅ 已更新频道媒体选项 - publishCameraTrack=true，结果: " + updateResult);
                                } catch (Exception e) {
                                    Logger.warn("PKV2-W: [Preview] 更新频道媒体选项时异常（可忽略）: " + e.getMessage());
                                }
                            } else {
                                Logger.info("PKV2-I: [Preview] 未加入频道，跳过publishCameraTrack更新");
                            }
                            
                            // 4. 重置预览状态标志
                            previewVideoEnabled = true;  // 重置预览视频状态标志（默认开启）
                            Logger.info("PKV2-I: [Preview] ✅ 已重置预览视频状态标志为true");
                            audioEnabled = true;  // 重置预览音频状态标志（默认开启）
                            Logger.info("PKV2-I: [Preview] ✅ 已重置预览音频状态标志为true");
                            Logger.info("PKV2-I: [Preview] ✅ 推流相关状态已完全重置");
                        } catch (Exception e) {
                            Logger.warn("PKV2-W: [Preview] 重置推流状态时异常（可忽略）: " + e.getMessage());
                        }
                        
                        playerManager.setPlayMode(0);
                        Logger.info("PKV2-I: [Preview] ✅ playMode已重置为NONE");
                    } else {
                        Logger.info("PKV2-I: [Preview] 当前playMode=$currentMode，无需重置");
                    }
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 重置playMode时异常（可忽略）: " + e.getMessage());
                // 不影响主流程
            }
            
            // 清理PrivateChatManager的待处理状态
            try {
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.clearPendingState();
                    Logger.info("PKV2-I: [Preview] ✅ 已清理PrivateChatManager待处理状态");
                }
            } catch (Exception e) {
                Logger.warn("PKV2-W: [Preview] 清理PrivateChatManager状态时异常（可忽略）: " + e.getMessage());
                // 不影响主流程
            }
            
            Logger.info("PKV2-I: [Preview] Local camera preview stopped successfully");
            } else {
                Logger.error("PKV2-E: [Preview] Failed to stop preview: " + result);
            }
            
            return result;
        } catch (Exception e) {
            Logger.exception("PKV2-E: [Preview] Exception stopping local preview", e);
            return 1;
        }
    }

    /**
     * 清空禁言用户列表（房间切换时清除旧房间的禁言状态）
     */
    public void clearForbiddenList() {
        if (!mutedUids.isEmpty()) {
            Logger.info("PKV2-FIX: [ChannelManager] 🧹 房间切换-清空禁言列表: " + mutedUids);
            mutedUids.clear();
        } else {
            Logger.info("PKV2-FIX: [ChannelManager] 🧹 房间切换-禁言列表已为空");
        }
    }

    /**
     * 解绑副频道远程视频
     *
     * @param uid 要解绑的远程用户 UID
     */
    public void unbindRemoteVideo(int uid) {
        Logger.info("🔥 === 解绑副频道远程视频 ===");
        Logger.info("🔥 TargetUid: " + uid);

        if (uid <= 0) {
            Logger.warn("⚠️ targetUid无效: " + uid);
            return;
        }

        if (!isSecondaryChannelJoined()) {
            Logger.warn("⚠️ 副频道未加入，无需解绑");
            return;
        }

        try {
            // 🔥 传null表示移除渲染
            Logger.info("🔥 调用setupRemoteVideo解绑 - UID: " + uid);
            setupRemoteVideo(null, false, uid);
            Logger.info("✅ 副频道远程视频解绑成功");

            // 解绑后更新标志位
            secondaryJoined = false;

        } catch (Exception e) {
            Logger.exception("❌ 解绑副频道远程视频失败", e);
        }
    }

    /**
     * 释放所有资源
     *
     * 清理范围：
     * 1. 离开所有频道（主频道 + 副频道）
     * 2. 重置所有状态标志
     * 3. 销毁 RtcEngine 实例
     * 4. 清理所有列表和集合
     * 5. 建议GC
     * 6. 重置初始化标志
     */
    public void releaseAllResources() {
        Logger.info("PKV2-FD: [ChannelManager] === 开始完整资源清理 ===");

        try {
            // ===== 1. 离开所有频道 =====
            Logger.info("PKV2-FD: [ChannelManager] 1. 离开所有频道...");
            leaveSecondaryChannel();
            leaveMainChannel();

            // ===== 2. 重置所有状态标志 =====
            Logger.info("PKV2-FD: [ChannelManager] 2. 重置状态标志...");
            secondaryJoined = false;
            mainJoined = false;
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（forceDestroyAll）");
            isLeavingMain = false;

            leavingSecondaryChannel = false;
            mainChannel = null;
            secondaryChannel = null;
            secondaryConnection = null;
            currentSeq = 0;
            cleanedSeqNo = 0;
            targetChannelId = "";

            // ===== 3. 销毁 RtcEngine =====
            Logger.info("PKV2-FD: [ChannelManager] 3. 销毁RtcEngine...");
            if (rtcEngine != null) {
                RtcEngine.destroy();
                rtcEngine = null;
                rtcEngineEx = null;
                Logger.info("PKV2-FD: [ChannelManager] RtcEngine 已销毁");
            }

            // ===== 4. 清理所有列表和集合 =====
            Logger.info("PKV2-FD: [ChannelManager] 4. 清理集合...");
            channelMap.clear();
            Logger.info("PKV2-FD: [ChannelManager] 清空禁言用户列表: " + mutedUids);
            mutedUids.clear();

            // ===== 5. 建议GC =====
            Logger.info("PKV2-FD: [ChannelManager] 5. 建议GC...");
            System.gc();

            Logger.info("PKV2-FD: [ChannelManager] === 资源清理完成 ===");
        } catch (Exception e) {
            Logger.exception("PKV2-FD: [ChannelManager] 清理异常: " + e.getMessage(), e);
        }

        // ===== 6. 重置初始化标志 =====
        initialized.set(false);
        Logger.info("PKV2-FD: [ChannelManager] initialized 标志已重置");
    }

    /**
     * 设置预览开启麦克风 - 控制本地音频
     * @param enabled 是否启用麦克风
     * @return 操作结果状态码 (0=成功)
     */
    public int setPreviewAudioEnabled2(boolean enabled) {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview audio");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [Preview] 🎙️ 设置预览音频开关: " + (enabled ? "开启" : "关闭"));

            // 保存预览音频状态到本地变量
            audioEnabled = enabled;
            Logger.info("PKV2-I: [Preview] 💾 预览音频状态已保存: " + audioEnabled);

            // 使用enableLocalAudio控制麦克风
            int result = rtcEngine.enableLocalAudio(enabled);

            Logger.info("PKV2-I: [Preview] 🎙️ 预览音频开关设置完成，结果: " + result + (result == 0 ? " (成功)" : " (失败)"));

            if (result == 0) {
                Logger.info("PKV2-I: [Preview] ✅ 预览音频开关设置成功: " + (enabled ? "开启麦克风" : "关闭麦克风"));
                // 通知UI更新状态
                notifyPreviewAudioState(enabled);
            } else {
                Logger.error("PKV2-E: [Preview] ❌ 预览音频开关设置失败: " + result);
            }

            return result;
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 预览音频开关设置异常: " + e.getMessage());
            return 1;
        }
    }

    /**
     * 设置预览开启相机 - 控制本地视频
     * @param enabled 是否启用相机
     * @return 操作结果状态码 (0=成功)
     */
    public int setPreviewVideoEnabled2(boolean enabled) {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot control preview video");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [Preview] 📹 设置预览视频开关: " + (enabled ? "开启" : "关闭"));

            // 保存预览视频状态到本地变量
            previewVideoEnabled = enabled;
            Logger.info("PKV2-I: [Preview] 💾 预览视频状态已保存: " + previewVideoEnabled);

            int result;
            if (enabled) {
                // ========== 开启预览：重置推流状态 ==========
                try {
                    // 方法1：确保视频流未被静音（推流需要）
                    Logger.info("PKV2-I: [Preview] 🔄 启用视频前重置推流状态，确保推流正常");
                    rtcEngine.muteLocalVideoStream(false);  // 确保视频流未被静音
                    Logger.info("PKV2-I: [Preview] ✅ 已确保视频流未被静音");
                    
                    // 方法2：先调用enableLocalVideo(true)启用本地视频
                    result = rtcEngine.enableLocalVideo(true);
                    if (result == 0) {
                        // 方法3：调用startPreview()触发预览
                        result = rtcEngine.startPreview();
                        Logger.info("PKV2-I: [Preview] 📹 重新开启预览，结果: " + result);
                    }
                } catch (Exception e) {
                    Logger.warn("PKV2-W: [Preview] 重置推流状态时异常（可忽略）: " + e.getMessage());
                    // 即使状态修复失败，也要继续执行预览操作
                    result = rtcEngine.enableLocalVideo(true);
                    if (result == 0) {
                        result = rtcEngine.startPreview();
                    }
                }
            } else {
                // ========== 关闭预览：保持预览窗口 ==========
                // 只调用enableLocalVideo(false)禁用本地视频
                result = rtcEngine.enableLocalVideo(false);
                Logger.info("PKV2-I: [Preview] 📹 禁用本地视频，保持预览窗口，结果: " + result);
            }

            Logger.info("PKV2-I: [Preview] 📹 预览视频开关设置完成，结果: " + result + (result == 0 ? " (成功)" : " (失败)"));

            if (result == 0) {
                Logger.info("PKV2-I: [Preview] ✅ 预览视频开关设置成功: " + (enabled ? "开启摄像头" : "关闭摄像头"));
                // 通知UI更新状态
                notifyPreviewVideoState(enabled);
            } else {
                Logger.error("PKV2-E: [Preview] ❌ 预览视频开关设置失败: " + result);
            }

            return result;
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 预览视频开关设置异常: " + e.getMessage());
            return 1;
        }
    }

    /**
     * 执行等待中的副频道加入请求（如果存在），延迟100ms后执行
     */
    public final void runPendingJoin() {
        PendingJoin join = pendingJoin;
        if (join != null) {
            pendingJoin = null;
            Logger.info("PKV2-FIX: [ChannelManager] ✅ 发现等待的加入请求，延迟100ms后执行");
            
            // 保存当前房间号，用于后续验证
            final String roomId = currentRoomId;
            
            Handler handler = mainHandler;
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 防跨房间验证：确保当前房间号未变化
                        if (!roomId.equals(currentRoomId)) {
                            Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道加入被取消（房间已切换: " + roomId + " → " + currentRoomId + "）");
                            return;
                        }
                        
                        Logger.info("PKV2-FIX: [ChannelManager] 🚀 执行延迟的副频道加入: " + join.channelId);
                        joinSecondaryChannel(join.channelId, join.token, join.uid, join.options);
                    }
                }, 100L);
            }
        }
    }

    public void forceLeaveAllChannels() {
        // 设置强制离开标志
        isForceLeaving = true;
        Logger.warn("PKV2-FIX: [ChannelManager] 🔥 强制离开所有频道（不检查状态）isForceLeaving=true");
        
        // 取消任何等待的副频道加入请求
        if (pendingJoin != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] 🚫 清空pending的副频道加入请求: " + pendingJoin.channelId);
            pendingJoin = null;
        }
        
        // 🔥 清理所有远程视频渲染
        cleanupAllRemoteVideos();
        
        // 强制调用声网 SDK 离开频道（不检查加入状态）
        if (rtcEngine != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] 🔥 调用 rtcEngine.leaveChannel()（无条件）");
            rtcEngine.leaveChannel();
        }
        if (rtcEngineEx != null && secondaryConnection != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] 🔥 调用 rtcEngineEx.leaveChannelEx()（无条件）");
            rtcEngineEx.leaveChannelEx(secondaryConnection);
        }
        resetChannelState();
        Logger.info("PKV2-FIX: [ChannelManager] ✅ 强制离开完成");
    }
}
