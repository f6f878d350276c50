package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

import app.channel.ChannelInfo;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelManager extends SingletonBase {
    
    public final Map channelMap = new ConcurrentHashMap<>();
    public int playMode = 0;
    public String appId;
    public Context context;
    
    public EventManager eventDispatcher;
    public Handler mainHandler;
    public volatile boolean forceLeaving = false;
    
    // RTC引擎实例
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;
    
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    
    // 预览状态管理
    public boolean previewVideoEnabled = true;
    public boolean audioEnabled = true;

    public boolean secondaryJoined = false;
    public boolean mainJoined = false;
    public volatile boolean isLeavingMain = false;
    
    // 当前活跃通道
    public String currentChannelId = null;
    
    // 监听器
    public ChannelListener listener;

    // 禁言列表中的远端UID
    public final Set mutedUids = new HashSet<>();

    public interface ChannelListener {
        void onChannelLeft(String channelId);
    }
    
    public ChannelManager() {
        eventDispatcher = EventManager.getInstance();
        mainHandler = new Handler(Looper.getMainLooper());
        
        Logger.debug("ChannelManager created");
    }

    public static ChannelManager getInstance() {
        return (ChannelManager) SingletonBase.getOrCreate(ChannelManager.class, () -> new ChannelManager());
    }

    private int getPlayMode() {
        return playMode;
    }
    
    /**
     * 设置监听器
     */
    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }
    
    public volatile boolean leavingSecondaryChannel = false;

    public volatile long cleanedSeqNo = 0;
    public volatile String targetChannelId = "";
    
    public volatile String currentRoomId = "";
    
    // 主频道
    public ChannelInfo mainChannel;
    // 副频道
    public ChannelInfo secondaryChannel;
    
    public volatile long currentSeq = 0; 

    public volatile long leaveSeqNo = 0;

    /**
     * 设置播放模式（PlayMode变化时调用）
     */
    public void setPlayMode(int newPlayMode) {
        this.playMode = newPlayMode;
        Logger.info("🔧 ChannelManager设置播放模式: " + newPlayMode);
        
        // 播放模式变化后，触发频道状态检查
        checkPlayModeChannels();
    }
    
    /**
     * 设置预览音频状态（AudioMuted变化时调用）
     */
    public void setPreviewAudioEnabled(boolean enabled) {
        this.audioEnabled = enabled;
        Logger.info("🔥 预览音频状态已更新: " + enabled);
    }
    
    /**
     * 设置预览视频状态（VideoMuted变化时调用）
     */
    public void setPreviewVideoEnabled(boolean enabled) {
        this.previewVideoEnabled = enabled;
        Logger.info("🔥 预览视频状态已更新: " + enabled);
    }

    /**
     * 设置本地视频预览，交由PlayerManager使用当前rtcEngine处理
     */
    public final void setupLocalPreview() {
        try {
            Logger.info("PKV2-I: [Preview] 🎬 Setting up local video preview to UI");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager == null) {
                Logger.error("PKV2-E: [Preview] PlayerManager not available for local preview setup");
                return;
            }
            
            Logger.info("PKV2-I: [Preview] 🎬 PlayerManager获取成功，调用setupLocalVideoForPreview");
            
            playerManager.setupLocalVideoForPreview(rtcEngine);
            
            Logger.info("PKV2-I: [Preview] 🎬 Local video preview setup completed");
            
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] Exception setting up local video preview", e);
        }
    }

    /**
     * 设置远程视频显示
     */
    public void setupRemoteVideo(TextureView textureView, boolean isMainChannel, int remoteUid) {
        Logger.info("📺 === SETUP REMOTE VIDEO START ===");
        Logger.info("📺 Channel: " + (isMainChannel ? "MAIN" : "SECONDARY") + ", Target UID: " + remoteUid);
        Logger.info("📺 TextureView: " + (textureView != null ? "✅ NOT NULL" : "❌ NULL"));
        
        if (isMainChannel) {
            Logger.info("📺 ✅ 主频道绑定UID: " + remoteUid + " (应该是主播ID)");
        } else {
            Logger.info("📺 ✅ 副频道绑定UID: " + remoteUid + " (应该是对方主播ID)");
        }
        
        if (textureView == null) {
            Logger.error("❌ TextureView is null, cannot setup remote video");
            return;
        }
        
        // 检查TextureView的surfaceTexture是否已创建
        boolean isAvailable = textureView.isAvailable();
        Logger.info("📺 TextureView.isAvailable(): " + (isAvailable ? "✅ TRUE" : "❌ FALSE"));
        Logger.info("📺 TextureView.getSurfaceTexture(): " + (textureView.getSurfaceTexture() != null ? "✅ NOT NULL" : "❌ NULL"));
        Logger.info("📺 TextureView Size: " + textureView.getWidth() + "x" + textureView.getHeight());
        
        if (!isAvailable) {
            Logger.warn("⚠️ TextureView surface not available yet, but continuing setup");
        }
        
        try {
            // 创建视频画布
            VideoCanvas remoteCanvas = new VideoCanvas(textureView, Constants.RENDER_MODE_HIDDEN, remoteUid);
            Logger.debug("📺 VideoCanvas created with RENDER_MODE_HIDDEN for UID: " + remoteUid);
            
            if (isMainChannel) {
                // 主频道：使用非Ex版本的setupRemoteVideo()，副频道使用setupRemoteVideoEx()
                Logger.info("PKV2-FIX: [ChannelManager] ✅ 主频道统一使用setupRemoteVideo()（非Ex版本）");
                Logger.info("PKV2-FIX:   - 主频道通过joinChannel()加入，不需要connection参数");
                
                Logger.info("PKV2-I: [ChannelManager] 🔊 手动订阅主频道目标用户音视频 - uid: " + remoteUid);
                if (mutedUids.remove(remoteUid)) {
                    Logger.info("PKV2-FIX: [ChannelManager] 🧹 从禁言列表移除主频道目标UID: " + remoteUid);
                }
                rtcEngine.muteRemoteVideoStream(remoteUid, false);
                allowAudioResume(remoteUid, "setupVideoForTargetUser-main");
                
                int ret = rtcEngine.setupRemoteVideo(remoteCanvas);
                Logger.info("📺 Main channel setupRemoteVideo result: " + ret + (ret == 0 ? " ✅SUCCESS" : " ❌FAILED"));
                
                if (ret == 0) {
                    Logger.info("✅ Main channel remote video setup SUCCESS for UID: " + remoteUid);
                    mainJoined = true; // 标记主频道视频就绪
                    
                    Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = true（setupRemoteVideo成功）");
                    Logger.warn("🚨   - targetUid: " + remoteUid);
                    Logger.warn("🚨   - currentRoomId: " + currentRoomId);
                    
                    // 同时设置PlayerManager的mainRemoteUid
                    PlayerManager playerManager = PlayerManager.getInstance();
                    if (playerManager != null) {
                        playerManager.setMainRemoteUid(remoteUid);
                    }
                    
                    // PK初始化期间跳过alpha修复
                    PlayerManager pm = PlayerManager.getInstance();
                    int playMode = (pm != null) ? pm.getPlayMode() : 0;
                    int dstTargetUid = (pm != null) ? pm.getDstTargetUid() : 0;
                    boolean isPKInitializing = (dstTargetUid > 0) && (playMode >= 0 && playMode <= 2);
                    
                    // 检查TextureView parent的alpha和visible
                    View parent = (ViewGroup) textureView.getParent();
                    if (parent != null) {
                        float parentAlpha = parent.getAlpha();
                        Logger.info("🔍 TextureView parent: " + parent.getClass().getSimpleName() + 
                            ", parent visibility=" + parent.getVisibility() + 
                            ", parent alpha=" + parentAlpha +
                            ", parent size=" + parent.getWidth() + "x" + parent.getHeight());
                        
                        boolean needFixAlpha = parentAlpha < 1.0f;
                        Logger.info("🔧 [Alpha检查] parentAlpha=" + parentAlpha + 
                            ", needFix=" + needFixAlpha + 
                            ", isPKInitializing=" + isPKInitializing);
                        
                        if (needFixAlpha) {
                            // PK正在初始化时跳过alpha修复
                            if (isPKInitializing) {
                                Logger.warn("🔧 [PK初始化保护] 跳过alpha修复 - dstTargetUid=" + dstTargetUid + ", playMode=" + playMode);
                                Logger.warn("🔧   原因：PK房间初始化中，Flutter封面正在保护画面，修复alpha会导致闪全屏");
                            } else {
                                parent.setAlpha(1.0f);
                                Logger.warn("🔧 修复TextureView parent alpha: " + parentAlpha + " → 1.0");
                            }
                        }
                        
                        // 检查grandparent
                        View grandParent = (ViewGroup) parent.getParent();
                        if (grandParent != null) {
                            float grandParentAlpha = grandParent.getAlpha();
                            Logger.info("🔍 TextureView grandparent: " + grandParent.getClass().getSimpleName() + 
                                ", visibility=" + grandParent.getVisibility() + 
                                ", alpha=" + grandParentAlpha +
                                ", size=" + grandParent.getWidth() + "x" + grandParent.getHeight());
                            
                            if (grandParentAlpha < 1.0f) {
                                if (isPKInitializing) {
                                    Logger.warn("🔧 [PK初始化保护] 跳过grandparent alpha修复");
                                } else {
                                    float oldGrandAlpha = grandParent.getAlpha();
                                    grandParent.setAlpha(1.0f);
                                    Logger.warn("🔧 修复TextureView grandparent alpha: " + oldGrandAlpha + " → 1.0");
                                }
                            }
                        }
                    }
                } else {
                    Logger.error("❌ Main channel remote video setup FAILED for UID: " + remoteUid + ", error: " + ret);
                }
                
            } else {
                // 副频道：使用setupRemoteVideoEx + secondaryConnection
                if (secondaryChannel == null || secondaryConnection == null) {
                    Logger.error("❌ 副频道或连接对象为空，无法设置副频道远程视频");
                    Logger.error("❌ secondaryChannel: " + (secondaryChannel != null ? "存在" : "空值"));
                    Logger.error("❌ secondaryConnection: " + (secondaryConnection != null ? "存在" : "空值"));
                    return;
                }
                
                Logger.info("📺 === 使用setupRemoteVideoEx扩展接口 ===");
                Logger.info("📺 副频道: " + secondaryChannel.getName());
                Logger.info("📺 Connection.channelId: " + secondaryConnection.channelId);
                Logger.info("📺 Connection.localUid: " + secondaryConnection.localUid);
                Logger.info("📺 目标UID: " + remoteUid);
                
                if (rtcEngineEx == null) {
                    Logger.error("❌ RtcEngineEx不可用，无法设置副频道远程视频");
                    return;
                }
                
                Logger.info("PKV2-I: [ChannelManager] 🔊 手动订阅副频道目标用户音视频 - uid: " + remoteUid);
                rtcEngineEx.muteRemoteVideoStreamEx(remoteUid, false, secondaryConnection);
                allowAudioResumeEx(remoteUid, secondaryConnection, "setupVideoForTargetUser-secondary");
                // 使用setupRemoteVideoEx绑定到secondaryConnection
                int ret = rtcEngineEx.setupRemoteVideoEx(remoteCanvas, secondaryConnection);
                Logger.info("📺 setupRemoteVideoEx结果: " + ret + (ret == 0 ? " ✅成功" : " ❌失败"));
                
                if (ret == 0) {
                    Logger.info("✅ 副频道远程视频设置成功，UID: " + remoteUid);
                    Logger.info("✅ 使用单引擎setupRemoteVideoEx扩展接口");
                    secondaryJoined = true;
                } else {
                    Logger.error("❌ 副频道远程视频设置失败，UID: " + remoteUid + ", 错误: " + ret);
                    secondaryJoined = false;
                }
            }
            
            Logger.info("📺 === SETUP REMOTE VIDEO END ===");
            
        } catch (Exception e) {
            Logger.error("❌ Exception setting up remote video", e);
        }
    }

    /**
     * 立即把副槽位的TextureView绑定到指定频道的远端用户
     */
    public final void setupSecondaryRemoteVideoImmediately(String channelId, int targetUid) {
        try {
            Logger.info("🔥🔥🔥 [方案E] setupSecondaryRemoteVideoImmediately开始");
            Logger.info("  - channelId: " + channelId);
            Logger.info("  - targetUid: " + targetUid);
            
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager == null) {
                Logger.warn("  - ❌ VideoViewManager为null");
                return;
            }
            
            VideoViewSlot slot = viewManager.getSecondarySlot();
            if (slot == null) {
                Logger.warn("  - ❌ 副槽位为null");
                return;
            }
            Logger.info("  - ✅ 获取到副槽位: " + slot.getName());
            
            TextureView textureView = slot.getTextureView();
            if (textureView == null) {
                Logger.warn("  - ❌ TextureView为null");
                return;
            }
            Logger.info("  - ✅ 获取到TextureView: " + Integer.toHexString(textureView.hashCode()));
            Logger.info("  - Surface available: " + textureView.isAvailable());
            
            VideoCanvas remoteCanvas = new VideoCanvas(textureView, Constants.RENDER_MODE_HIDDEN, targetUid);
            RtcConnection connection = new RtcConnection();
            connection.channelId = channelId;
            RtcConnection current = secondaryConnection;
            connection.localUid = current != null ? current.localUid : 0;
            
            Logger.info("  - 调用setupRemoteVideoEx");
            Logger.info("    - canvas.view: " + (remoteCanvas.view != null ? "存在" : "null"));
            Logger.info("    - canvas.uid: " + remoteCanvas.uid);
            Logger.info("    - connection.channelId: " + connection.channelId);
            Logger.info("    - connection.localUid: " + connection.localUid);
            
            int ret = rtcEngineEx.setupRemoteVideoEx(remoteCanvas, connection);
            if (ret == 0) {
                Logger.info("🔥🔥🔥 [方案E] ✅ 副频道视图立即绑定成功");
                secondaryJoined = true;
                return;
            }
            Logger.warn("  - ❌ setupRemoteVideoEx失败，错误码: " + ret);
            
        } catch (Exception e) {
            Logger.error("🔥🔥🔥 [方案E] ❌ 立即绑定异常: " + e.getMessage(), e);
        }
    }
}
