package app.privatechat;

import android.view.TextureView;

import app.player.VideoViewManager;
import logging.Logger;

public class PrivateChatController {

    
    // 核心组件
    public ChannelManager channelManager;
    
    // 状态管理
    public boolean privateChatActive = false;
    
    // Canvas设置状态管理
    public volatile CanvasState canvasState = CanvasState.NOT_SET;
    public volatile long canvasSetupTime = 0;
    public volatile int canvasSetupAttempts = 0;
    
    /**
     * Canvas设置状态枚举
     */
    public enum CanvasState {
        NOT_SET,        // 未设置Canvas
        SETTING,        // 正在设置中
        SET_LOCAL_ONLY, // 只设置了本地Canvas（小窗）
        SET_REMOTE_ONLY,// 只设置了远程Canvas（大窗）
        SET_COMPLETE     // Canvas设置完成
    }
    
    /**
     * 检查并确保Canvas设置完成
     */
    public void checkCanvasSetup() {
        Logger.info("PKV2-I: [PrivateChat] ========== 开始检查Canvas设置状态 ==========");
        
        long currentTime = System.currentTimeMillis();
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
            Logger.info("PKV2-I: [PrivateChat] ✅ Canvas设置已完成（" + timeSinceLastSetup + "ms前），跳过检查");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（状态已完成） ==========");
            return;
        }
        
        Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas状态未完成或超过5秒: " + canvasState + 
                ", 时间差: " + timeSinceLastSetup + "ms");
        
        // 检查3: 必要组件是否就绪
        if (channelManager == null || channelManager.getRtcEngine() == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ ChannelManager或RTC引擎未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（RTC引擎未就绪） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ ChannelManager和RTC引擎已就绪");
        
        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager == null || playerManager.getVideoView() == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoView未创建，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoView未创建） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoView已创建");
        
        // 检查4: Surface是否ready
        VideoViewManager videoViewManager = VideoViewManager.getInstance();
        if (videoViewManager == null) {
            Logger.warn("PKV2-W: [PrivateChat] ❌ VideoViewManager未就绪，跳过Canvas设置");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（VideoViewManager未就绪） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] ✅ VideoViewManager已就绪");
        
        TextureView smallWindowTv = videoViewManager.getTextureView(StreamMode.PRIVATE_CHAT);
        TextureView mainWindowTv = videoViewManager.getMainTextureView();
        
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
        if (canvasSetupAttempts > 5) {
            Logger.warn("PKV2-W: [PrivateChat] ⚠️ Canvas设置重试次数过多（" + canvasSetupAttempts + "），停止重试");
            Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（重试次数过多） ==========");
            return;
        }
        
        Logger.info("PKV2-I: [PrivateChat] 🔄 开始执行Canvas设置（重试次数: " + canvasSetupAttempts + "）");
        setupCanvas();
        
        Logger.info("PKV2-I: [PrivateChat] ========== Canvas设置检查完成（已执行设置） ==========");
    }
    
    /**
     * 设置远程视频到大窗口
     *
     * 步骤3：设置远程视频到大窗口
     */
    public final void setRemoteVideoOnMain(VideoViewManager videoViewManager, int remoteUid) {
        Logger.info("PKV2-I: [PrivateChat] 🔄 步骤3：设置远程视频到大窗口");
        setupRemoteVideoToMainViewInternal(videoViewManager, remoteUid);
    }
    
}
