package live;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import model.ChannelInfo;
import app.plugin.FlutterPlayerPlugin;
import view.SubChannelSlotManager;

/**
 * 频道管理器
 */
public class ChannelManager extends SingletonBase {

    // 频道状态监听器
    public Listener listener;

    // RTC引擎实例
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;  // 用于跨频道操作

    // 副频道连接
    public RtcConnection secondaryConnection;

    // 主频道信息
    public ChannelInfo mainChannel;

    // 副频道信息（用于跨频道PK）
    public ChannelInfo secondaryChannel;

    // 当前本地播放模式
    public int playMode = 0;

    // 音频禁言状态追踪（存储被禁言的音频UID）
    public final Set<Integer> mutedUids = new HashSet<>();

    // 频道操作状态
    public volatile boolean isLeavingMain = false;
    public volatile boolean leavingSecondaryChannel = false;

    // 等待中的副频道加入请求
    public PendingJoin pendingJoin = null;

    public final Map channelMap = new ConcurrentHashMap<>();

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 清理所有远程视频流（直播场景使用频道ID，私聊场景使用对方用户UID）
     */
    public final void cleanupAllRemoteVideos() {
        if (rtcEngine == null) {
            Logger.warn("🧹 RTC engine未初始化，跳过清理远程视频流");
            return;
        }
        
        try {
            // 根据播放模式选择不同的清理策略
            PlayerManager pm = PlayerManager.getInstance();
            boolean isPrivateChatMode = false;
            if (pm != null) {
                int playMode = pm.getPlayMode();
                // 7 = 私聊，8 = 本地预览
                isPrivateChatMode = (playMode == 7 || playMode == 8);
                Logger.info("🧹 [cleanupAllRemoteVideos] 当前播放模式: " + playMode 
                                + ", 私聊模式: " + isPrivateChatMode);
            }
            
            if (isPrivateChatMode) {
                // 私聊场景 - 根据用户ID清理对方视频
                Logger.info("🧹 检测到私聊场景");
                Logger.info("🧹   - 清理对方真实用户UID的视频绑定");
                Logger.info("🧹   - 不使用频道ID（频道ID不是用户UID）");
                if (pm != null) {
                    int targetUid = pm.getTargetRemoteUid();
                    if (targetUid > 0) {
                        Logger.info("🧹 清理私聊对方的视频流 - 对方用户UID: " + targetUid);
                        VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, targetUid);
                        int clearResult = rtcEngine.setupRemoteVideo(clearCanvas);
                        Logger.info("🧹 私聊场景清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                    } else {
                        Logger.info("🧹 私聊场景：targetRemoteUid=0，无需清理");
                    }
                }
                Logger.info("🧹 私聊场景清理完成");
                return;
            }
            
            // 直播场景
            Logger.info("🧹 检测到直播场景 - 使用频道ID清理（因为频道ID=主播UID）");
            
            // 1. 清理主频道的远程视频流（频道ID即主播UID）
            if (mainChannel != null) {
                try {
                    int mainChannelUid = Integer.parseInt(mainChannel.getChannelName());
                    Logger.info("🧹 清理直播主频道远程视频流 - UID(主播ID): " + mainChannelUid);
                    VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, mainChannelUid);
                    int clearResult = rtcEngine.setupRemoteVideo(clearCanvas);
                    Logger.info("🧹 主频道远程视频流清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 主频道ID不是数字，跳过清理: " + mainChannel.getChannelName());
                }
            }
            
            // 2. 清理副频道（PK频道）的远程视频流
            if (secondaryChannel != null && rtcEngineEx != null && secondaryConnection != null) {
                try {
                    int secondaryChannelUid = Integer.parseInt(secondaryChannel.getChannelName());
                    Logger.info("🧹 清理PK副频道远程视频流 - UID(对方主播ID): " + secondaryChannelUid);
                    VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, secondaryChannelUid);
                    int clearResult = rtcEngineEx.setupRemoteVideoEx(clearCanvas, secondaryConnection);
                    Logger.info("🧹 副频道远程视频流清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 副频道ID不是数字，跳过清理: " + secondaryChannel.getChannelName());
                }
            }
            
            // 3. 补充：清理PlayerManager中记录的单个远程UID
            if (pm != null) {
                int targetRemoteUid = pm.getTargetRemoteUid();
                if (targetRemoteUid > 0) {
                    Logger.info("🧹 补充清理PlayerManager记录的远程视频流 - UID: " + targetRemoteUid);
                    VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, targetRemoteUid);
                    int clearResult = rtcEngine.setupRemoteVideo(clearCanvas);
                    Logger.info("🧹 补充清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                }
            }
            
            Logger.info("🧹 远程视频流清理完成");
        } catch (Exception e) {
            Logger.exception("🧹 清理远程视频流异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 启动本地视频预览（不加入频道，仅开启本地视频采集与渲染）
     */
    public int startLocalPreview() {
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot start preview");
            return 3;
        }

        VideoViewManager.resetCanvasCleanupFlag();

        // 保存进入前的后台状态
        boolean wasInBackground = FlutterPlayerPlugin.isInBackground();
        Logger.info("PKV2-FIX: [Preview] 📊 保存后台状态: wasInBackground=" + wasInBackground);

        FlutterPlayerPlugin.forceForeground();

        try {
            Logger.info("PKV2-I: [Preview] Starting local camera preview without joining channel");
            
            // 验证playMode正确性（仅记录日志，不抛异常）
            try {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null) {
                    int currentMode = pm.getPlayMode();
                    // 8 = LOCAL_PREVIEW
                    if (currentMode != 8) {
                        Logger.warn("PKV2-FIX: [Preview] ⚠️ 启动预览时playMode=" + currentMode + "，期望LOCAL_PREVIEW(8)");
                        // 7 = PRIVATE_CHAT：不启动预览，保护本地视频绑定
                        if (currentMode == 7) {
                            Logger.warn("PKV2-FIX: [Preview] ⚠️ 检测到私聊模式(PRIVATE_CHAT=7)，拒绝启动预览，避免清空本地视频");
                            if (wasInBackground) {
                                // 之前在后台，恢复视频推流
                                Logger.info("PKV2-FIX: [Preview] 🔄 检测到之前在后台(wasInBackground=true)，恢复视频推流（首次权限授予场景）");
                                try {
                                    rtcEngine.muteLocalVideoStream(false);

                                    ChannelMediaOptions options = new ChannelMediaOptions();
                                    options.publishCameraTrack = true;
                                    options.publishMicrophoneTrack = true;
                                    rtcEngine.updateChannelMediaOptions(options);
                                    Logger.info("PKV2-FIX: [Preview] ✅ 视频推流已恢复（muteLocalVideoStream=false, publishCameraTrack=true）");
                                } catch (Exception e) {
                                    Logger.warn("PKV2-W: [Preview] 恢复推流时异常: " + e.getMessage());
                                }
                            } else {
                                // 之前在前台，无需恢复推流
                                Logger.info("PKV2-FIX: [Preview] ℹ️ 之前在前台(wasInBackground=false)，无需恢复推流");
                            }
                            Logger.info("PKV2-FIX: [Preview] ✅ 保护生效：本地视频保持绑定，小窗正常显示");
                            return 0;
                        }
                        // 如果不是私聊模式异常，警告但继续执行
                        Logger.warn("PKV2-W: [Preview] ⚠️ playMode异常但不是私聊模式，继续执行（可能有其他问题）");
                    } else {
                        Logger.info("PKV2-I: [Preview] ✅ playMode验证通过: LOCAL_PREVIEW(8)");
                    }
                }
            } catch (Exception validationEx) {
                Logger.warn("PKV2-W: [Preview] 验证playMode时异常（可忽略）: " + validationEx.getMessage());
            }
            
            // 启动预览前清理之前的视频画布
            try {
                Logger.info("PKV2-I: [Preview] 🔄 启动预览前清理之前的视频画布，确保状态重置");
                // 传入null移除当前绑定的视频画布
                rtcEngine.setupLocalVideo(null);
                Logger.info("PKV2-I: [Preview] ✅ 视频画布已清理");
            } catch (Exception ex) {
                Logger.warn("PKV2-W: [Preview] 清理视频画布时异常（可忽略）: " + ex.getMessage());
            }
            
            // 启用视频
            int result = rtcEngine.enableVideo();
            if (result != 0) {
                Logger.error("PKV2-E: [Preview] Failed to enable video: " + result);
                return result;
            }
            
            // 启动预览（即使不加入频道）
            result = rtcEngine.startPreview();
            if (result != 0) {
                Logger.error("PKV2-E: [Preview] Failed to start preview: " + result);
                return result;
            }

            setupLocalPreview();

            Logger.info("PKV2-I: [Preview] Local camera preview started successfully");
            return 0;
        } catch (Exception e) {
            Logger.exception("PKV2-E: [Preview] Exception starting local preview", e);
            return 1;
        }
    }
    
    /**
     * 房间切换时清理频道管理器状态
     */
    public void cleanupOnRoomSwitch() {
        Logger.info("🧹 ChannelManager: 执行房间切换清理");
        
        // 清理连接记录
        clearConnectionRecords();
        
        // 取消所有pending的Handler任务
        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
            Logger.info("PKV2-FIX: [ChannelManager] 🚫 已取消所有pending的Handler任务");
        }
        
        if (pendingJoin != null) {
            Logger.warn("PKV2-FIX: [ChannelManager] 🚫 清空pending的副频道加入请求: " + pendingJoin.channelId);
            pendingJoin = null;
        }
        
        // 在离开频道前清理所有远程视频流，防止残留视频流渲染
        Logger.info("🧹 清理所有远程视频流，防止残留视频流渲染");
        cleanupAllRemoteVideos();
        leaveSecondaryChannel();
        leaveMainChannel();
        
        channelMap.clear();
        
        secondaryConnection = null;
        
        // 清理监听器
        if (listener != null) {
            listener = null;
        }
        
        // 重置播放模式
        playMode = 0;
        
        // 重置频道操作状态
        isLeavingMain = false;
        leavingSecondaryChannel = false;
        
        // 清空所有音频禁言状态
        if (!mutedUids.isEmpty()) {
            Logger.info("🧹 [房间切换] 清空禁言列表: " + mutedUids);
            mutedUids.clear();
        }
        
        // 私聊模式（7/8）下保留目标UID，其余模式清理
        PlayerManager pm = PlayerManager.getInstance();
        if (pm != null) {
            int currentPlayMode = pm.getCurrentPlayMode();
            int pmPlayMode = pm.getPlayMode();
            if (currentPlayMode != 7 && currentPlayMode != 8 && pmPlayMode != 7 && pmPlayMode != 8) {
                pm.clearTargetUids();
                Logger.info("🧹 [房间切换] 已清理PlayerManager的目标UID");
            } else {
                Logger.info("🛡️ [房间切换] 私聊模式，跳过clearTargetUids保护targetRemoteUid="
                        + pm.getTargetRemoteUid());
            }
        }
        
        // 清理所有副频道槽位，避免跨房间残留
        try {
            SubChannelSlotManager slotManager = SubChannelSlotManager.getOrCreate(FlutterPlayerPlugin.getSharedContext());
            if (slotManager != null) {
                slotManager.clearSubChannelSlots();
                Logger.info("🧹 [房间切换] 副频道槽位清理完成");
            }
        } catch (Exception e) {
            Logger.warn("🧹 [房间切换] 清理副频道槽位异常: " + e.getMessage());
        }
        
        Logger.info("🧹 ChannelManager: 房间切换清理完成");
    }
}
