package app.privatechat;

import android.content.Context;

import logging.Logger;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.plugin.FlutterPlayerPlugin;

import app.model.ChannelInfo;

/**
 * 频道管理器
 * 负责管理主频道和副频道
 */
public class ChannelManager extends SingletonBase {
    
    // 频道管理
    public final Map<String, ChannelInfo> channelMap = new ConcurrentHashMap<>();
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    
    /**
     * 频道状态监听器
     */
    public interface ChannelListener {
        void onChannelLeft(String channelType);
    }
    
    public ChannelListener listener;
    
    // 引擎相关
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;
    public Context context;
    public String appId;
    public int playMode = 0;
    public volatile boolean forceLeaving = false;
    public boolean previewVideoEnabled = true;
    public boolean audioEnabled = true;
    public boolean secondaryJoined = false;
    public boolean mainJoined = false;
    public final Set<Integer> mutedUids = new HashSet<>();
    
    // RTC连接实例
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;
    
    // 状态管理
    public volatile boolean isLeavingMain = false;
    
    public volatile long lastSecondaryLeaveTime = 0L;
    public volatile boolean leavingSecondaryChannel = false;
    
    // 回调分发器实例
    public EventManager eventManager = EventManager.getInstance();
    public volatile long joinTime = 0L;
    
    // 待加入的频道参数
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
    public PendingJoin pendingJoin = null;

    public String currentChannelId = null;
    public volatile String currentRoomId = ""; // 当前应该连接的房间ID，用于防止旧房间回调干扰
    public volatile long currentSeq = 0L;
    public volatile long cleanedSeqNo = 0L;
    
    public volatile String targetChannelId = ""; // 目标频道ID
    
    /**
     * RTC引擎事件处理器
     */
    public final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
        
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("\uD83C\uDFAF === MAIN CHANNEL JOIN SUCCESS ===");
            Logger.info("\uD83C\uDFAF Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");
            
            // 检查是否为旧房间的回调，避免清理当前房间的状态
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null) {
                int currentMode = pm.getPlayMode();
                if (currentMode != 7 && currentMode != 8) {  // 私聊/预览模式不做检查
                    String currentRoomId = currentRoomIdOf(ChannelManager.this);
                    
                    // 检查回调频道是否匹配当前房间，currentRoomId为空时也触发清理
                    boolean invalidState = (currentRoomId == null || currentRoomId.isEmpty() || currentRoomId.equals("0"));
                    boolean isOldRoom = !invalidState && !channel.equals(currentRoomId);
                    
                    if (invalidState || isOldRoom) {
                        if (isOldRoom) {
                            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDEAB onJoinChannelSuccess回调来自旧房间 - 回调频道: " + channel + ", 当前房间: " + currentRoomId);
                            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDEAB 用户已切换到其他房间，立即静音并离开旧频道");
                        } else {
                            Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDEAB onJoinChannelSuccess回调到达时用户已离开房间 - channel: " + channel);
                        }
                        
                        // 立即静音并离开频道，防止听到旧房间声音
                        Logger.warn("PKV2-FIX: [ChannelManager] \uD83D\uDD07 立即静音并离开频道，防止听到旧房间声音");
                        if (rtcEngineOf(ChannelManager.this) != null) {
                            rtcEngineOf(ChannelManager.this).muteAllRemoteAudioStreams(true);
                        }
                        if (rtcEngineOf(ChannelManager.this) != null) {
                            rtcEngineOf(ChannelManager.this).leaveChannel();
                        }
                        
                        // 清理旧房间的频道状态
                        if (mainChannelOf(ChannelManager.this) != null) {
                            mainChannelOf(ChannelManager.this).setJoined(false);
                        }
                        
                        assignMainChannel(ChannelManager.this, null);
                        assignMainConnection(ChannelManager.this, null);
                        
                        // 清理Map中的旧频道
                        channelMapOf(ChannelManager.this).remove("main");
                        
                        Logger.info("PKV2-FIX: [ChannelManager] \u2705 旧房间频道已清理完成");
                        return; // 不继续处理当前回调
                    }
                }
            }
            
            // 确保mainChannel不为null
            if (mainChannelOf(ChannelManager.this) == null) {
                Logger.info("\uD83D\uDD25 mainChannel为null，根据回调信息重新创建");
                assignMainChannel(ChannelManager.this, new ChannelInfo(channel, null, uid, "main"));
                mainChannelOf(ChannelManager.this).setRole(ChannelInfo.ChannelRole.BROADCASTER); // 默认为主播角色
            }
            
            mainChannelOf(ChannelManager.this).setJoined(true);
            
            // 通知频道管理器
            eventManagerOf(ChannelManager.this).notifyJoinChannelSuccess("main", channel, uid);
            
            Logger.info("\uD83C\uDFAF Main channel state updated to JOINED");
            
            // 频道连接状态已更新，通知Flutter层
            FlutterPlayerPlugin.reportChannelState(true, ChannelManager.this.isSecondaryChannelJoined());
            
            // 主频道连接成功后，立即设置RTC视频输出
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("\uD83C\uDFAF Setting up RTC video output immediately after channel join");
                // 获取目标用户ID来设置视频输出
                int targetUid = playerManager.getTargetRemoteUid();
                int currentMode = playerManager.getPlayMode();
                boolean isPrivatePreviewMode = (currentMode == 7 || currentMode == 8);
                
                // 如果targetRemoteUid未设置（等于0）
                // 但是在私聊/预览模式下不使用channel ID，因为这会导致黑屏
                if (targetUid == 0 && !isPrivatePreviewMode) {
                    // 尝试使用channel ID作为目标UID
                    try {
                        int channelAsUid = Integer.parseInt(channel);
                        playerManager.setTargetRemoteUid(channelAsUid);
                        Logger.info("\uD83C\uDFAF Using channel ID as target UID: " + channelAsUid + " (same as old component behavior)");
                    } catch (NumberFormatException e) {
                        Logger.warn("\uD83C\uDFAF Channel ID is not numeric: " + channel + ", keeping targetUid as 0");
                    }
                } else if (targetUid == 0 && isPrivatePreviewMode) {
                    // 私聊模式下如果targetUid为0，可能是时序问题，等待后续设置
                    Logger.warn("\u26A0\uFE0F 私聊模式targetRemoteUid为0，可能是时序问题，等待后续设置");
                    Logger.warn("\u26A0\uFE0F 不使用频道ID替代，避免与真实用户UID不匹配导致黑屏");
                }
                
                // 私聊模式：确保推流并保持小窗口可见
                if (playerManager.getPlayMode() == 7) {
                    Logger.info("PKV2-I: [ChannelManager] \uD83D\uDD25 频道加入成功，私聊模式 - 通过回调机制确保小窗口可见");
                    
                    boolean isInBackground = FlutterPlayerPlugin.isInBackground();
                    boolean isVideoOpen = ChannelManager.this.isVideoEnabled();
                    
                    if (!isInBackground && isVideoOpen) {
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDD25 私聊模式频道加入成功，应用在前台且视频开启，确保推流设置");
                        // 四步推流流程
                        // 1. 开启本地视频采集
                        int enableResult = rtcEngineOf(ChannelManager.this).enableLocalVideo(true);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCF9 Step1: 确保视频采集已启用 - enableLocalVideo(true)结果: " + enableResult);
                        
                        // 2. 显式启动预览
                        int startPreviewResult = rtcEngineOf(ChannelManager.this).startPreview();
                        Logger.info("PKV2-I: [ChannelManager] \uD83C\uDFA5 Step2: 确保预览已启动 - startPreview()结果: " + startPreviewResult);
                        
                        // 3. 更新频道选项，开启摄像头和麦克风推流
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true;
                        options.publishMicrophoneTrack = true;
                        int updateResult = rtcEngineOf(ChannelManager.this).updateChannelMediaOptions(options);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCE1 Step3: 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + updateResult);
                        
                        // 4. 取消静音视频流
                        int muteResult = rtcEngineOf(ChannelManager.this).muteLocalVideoStream(false);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCE1 Step4: 取消静音视频流 - muteLocalVideoStream(false)结果: " + muteResult);
                    } else {
                        Logger.info("PKV2-I: [ChannelManager] 私聊模式 - 应用在后台(" + isInBackground + ")或视频关闭(" + !isVideoOpen + ")，跳过推流设置");
                    }
                    
                    // 如果VideoView已经绑定，确保小窗可见
                    if (playerManager.getVideoView() != null) {
                        Logger.info("PKV2-I: [ChannelManager] VideoView已绑定，立即确保小窗口可见");
                        PrivateChatController pc = PrivateChatController.getInstance();
                        if (pc != null && pc.getPrivateChatActive()) {
                            pc.ensureUiThread();
                        }
                    } else {
                        Logger.info("PKV2-I: [ChannelManager] VideoView未绑定，将在bindVideoView回调中处理");
                    }
                    
                }
                
                // 设置RTC视频输出
                playerManager.setupRtcVideoOutput();
            } else {
                Logger.warn("\uD83C\uDFAF PlayerManager is null, cannot setup video output");
            }
        }
        
        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.info("\uD83C\uDFAF Main channel left - Users: " + stats.users + ", Total time: " + stats.totalDuration + "s");
            
            // 更新主频道状态
            if (mainChannelOf(ChannelManager.this) != null) {
                mainChannelOf(ChannelManager.this).setJoined(false);
            }
            
            // 主频道离开成功，通过EventManager统一发送事件
            try {
                Map<String, Object> leaveData = new HashMap<>();
                leaveData.put("channelType", "main");
                leaveData.put("channelId", mainChannelOf(ChannelManager.this) != null ? mainChannelOf(ChannelManager.this).getChannelId() : "");
                leaveData.put("stats", new HashMap<String, Object>() {{
                    put("users", stats.users);
                    put("totalDuration", stats.totalDuration);
                    put("txBytes", stats.txBytes);
                    put("rxBytes", stats.rxBytes);
                }});
                leaveData.put("timestamp", System.currentTimeMillis());
                
                Logger.info("PKV2-I: 派发leaveChannelSuccess事件到Flutter - channelType: main");
                EventManager.getInstance().dispatchEvent("leaveChannelSuccess", leaveData);
            } catch (Exception eventEx) {
                Logger.exception("PKV2-E: 派发leaveChannelSuccess事件失败", eventEx);
            }
            
            // 触发主频道离开完成回调
            if (listenerOf(ChannelManager.this) != null) {
                Logger.info("\uD83D\uDD25 触发主频道离开完成回调");
                listenerOf(ChannelManager.this).onChannelLeft("main");
            }
        }
        
        @Override
        public void onUserJoined(int uid, int elapsed) {
            // PKV2问题跟踪日志
            Logger.tagged("PKV2-FIX", "👤👤👤 onUserJoined 回调触发: uid=" + uid + ", elapsed=" + elapsed + "ms");
            
            Logger.info("\uD83D\uDC64 User joined main channel: " + uid + ", elapsed: " + elapsed + "ms");
            
            // 通过EventManager通知用户加入事件到频道管理器
            eventManagerOf(ChannelManager.this).notifyUserJoined(uid, mainChannelOf(ChannelManager.this) != null ? mainChannelOf(ChannelManager.this).getChannelId() : "");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int currentMode = playerManager.getPlayMode();
                int pendingMode = playerManager.getPendingTargetPlayMode();
                
                // PKV2调试日志
                Logger.tagged("PKV2-FIX", "📊 onUserJoined检查: uid=" + uid + ", currentPlayMode=" + currentMode + 
                        ", pendingTargetPlayMode=" + pendingMode + 
                        ", PRIVATE_CHAT=7, LOCAL_PREVIEW=8");
                
                // 检查PrivateChatManager是否处于私聊状态
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                boolean isPrivateChatActive = (privateChatManager != null && 
                        privateChatManager.getPrivateChatActive());
                
                Logger.tagged("PKV2-FIX", "📊 isPrivateChatActive检查: " + isPrivateChatActive + 
                        " (privateChatManager=" + (privateChatManager != null ? "存在" : "null") + ")");
                
                // pendingTargetPlayMode=7时也通知PrivateChatManager，避免快速切换导致的时序问题
                boolean shouldNotifyPrivateChat = (currentMode == 7 || currentMode == 8 || 
                                         pendingMode == 7 || isPrivateChatActive);
                
                Logger.tagged("PKV2-FIX", "📊 最终判断: shouldNotifyPrivateChat=" + shouldNotifyPrivateChat + 
                        " (currentPlayMode=" + currentMode + ", pendingTargetPlayMode=" + pendingMode + 
                        ", isPrivateChatActive=" + isPrivateChatActive + ")");
                
                if (shouldNotifyPrivateChat) {
                    Logger.tagged("PKV2-FIX", "✅ 检测到私聊相关模式，通知PrivateChatManager");
                    Logger.info("PKV2-FIX: [ChannelManager] 检测到可能的私聊用户加入，通知PrivateChatManager");
                    Logger.info("PKV2-FIX: [ChannelManager]   currentPlayMode: " + currentMode);
                    Logger.info("PKV2-FIX: [ChannelManager]   pendingTargetPlayMode: " + pendingMode);
                    Logger.info("PKV2-FIX: [ChannelManager]   isPrivateChatActive: " + isPrivateChatActive);
                    Logger.info("PKV2-FIX: [ChannelManager]   uid: " + uid);
                    
                    if (privateChatManager != null) {
                        privateChatManager.onRemoteUserJoined(uid);
                    } else {
                        Logger.tagged("PKV2-FIX", "❌ PrivateChatManager为null");
                    } 
                } else {
                    Logger.tagged("PKV2-FIX", "❌ 非私聊相关模式(mode=" + currentMode + 
                            ", pendingTargetPlayMode=" + pendingMode + 
                            ", isPrivateChatActive=" + isPrivateChatActive + 
                            ")，不通知PrivateChatManager");
                }
            } else {
                Logger.tagged("PKV2-FIX", "❌ PlayerManager为null");
            }
            
            // 目标用户触发远程视频设置，PK模式下静音非目标用户的音频
            try {
                if (playerManager != null) {
                    int targetUid = playerManager.getTargetRemoteUid();
                    String ch = (mainChannelOf(ChannelManager.this) != null) ? mainChannelOf(ChannelManager.this).getChannelId() : "";

                    // 允许以下任一命中则视为“目标用户”
                    boolean isTargetByUid = (uid == targetUid);
                    boolean isTargetByChannel = false;
                    if (!ch.isEmpty()) {
                        try {
                            isTargetByChannel = (uid == Integer.parseInt(ch)); // 一些场景房主uid=频道id
                        } catch (NumberFormatException ignore) {}
                    }

                    if (isTargetByUid) { 
                        Logger.info("\uD83C\uDFAF 主频道目标用户加入(UID匹配)，触发远程视频设置: " + uid);
                        playerManager.setupRemoteVideo(uid); 
                    } else if (isTargetByChannel) {
                        // 主频道房主UID等于频道ID，也应该显示
                        Logger.info("\uD83C\uDFAF 主频道房主加入(UID==ChannelID)，触发远程视频设置: " + uid + " (channelId=" + ch + ")");
                        playerManager.setupRemoteVideo(uid); 
                    } else {
                        // 非目标用户：静音其音频
                        Logger.warn("\uD83D\uDC64 主频道非目标用户加入，静音其音频 - uid: " + uid + ", 期望: " + targetUid);
                        int mode = playerManager.getPlayMode();
                        if (mode == 3 || mode == 4 || mode == 6) {
                            // PK相关模式下静音非目标用户
                            if (rtcEngineOf(ChannelManager.this) != null) {
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音 - uid: " + uid + ", result: " + rtcEngineOf(ChannelManager.this).muteRemoteAudioStream(uid, true) + ", 原因: PK模式下只订阅房间主人的音频");
                            } else if (rtcEngineOf(ChannelManager.this) != null) {
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音(fallback) - uid: " + uid + ", result: " + rtcEngineOf(ChannelManager.this).muteRemoteAudioStream(uid, true));
                            }
                        } else {
                            // 非PK模式不处理
                            Logger.debug("\uD83D\uDC64 非PK模式，跳过非目标用户静音 - uid: " + uid);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.exception("处理主频道用户加入失败", e);
            }
        }
        
        @Override
        public void onUserOffline(int uid, int reason) {
            Logger.info("\uD83D\uDC64 User offline main channel: " + uid + ", reason: " + reason);
            
            // 私聊模式下检测用户离线事件
            if (PlayerManager.getInstance().getPlayMode() == 7) {  // 7 = 私聊模式
                Logger.info("\uD83D\uDD25 私聊模式检测到用户离线，uid: " + uid + "，直接通知Flutter层");
            }
            
            eventManagerOf(ChannelManager.this).notifyUserOffline(uid, mainChannelOf(ChannelManager.this) != null ? mainChannelOf(ChannelManager.this).getChannelId() : "", reason);
        }
        
        @Override
        public void onError(int err) {
            Logger.error("\u274C Main channel error: " + err);
        }
        
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            Logger.warn("\u26A0\uFE0F Main channel token will expire");
            // 通过EventManager直接通知Token即将过期事件
            eventManagerOf(ChannelManager.this).notifyTokenWillExpire("main", mainChannelOf(ChannelManager.this) != null ? mainChannelOf(ChannelManager.this).getChannelId() : "");
        }
        
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("\uD83D\uDD04 === MAIN CHANNEL REJOIN SUCCESS (断网重连) ===");
            Logger.info("\uD83D\uDD04 Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");
            
            // 更新主频道状态
            if (mainChannelOf(ChannelManager.this) != null) {
                mainChannelOf(ChannelManager.this).setJoined(true);
            }
            
            // 通知 PlayerManager 重连成功，触发视频画布重建
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("\uD83D\uDD04 通知 PlayerManager 重连成功，重建视频画布");
                playerManager.rebuildVideoCanvas(uid);
            }
            
            // 通过EventManager通知频道管理器重连成功
            eventManagerOf(ChannelManager.this).notifyRejoinChannelSuccess("main", channel, uid);
        }
        
        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            // 网络质量变化，记录日志
            Logger.debug("\uD83C\uDF10 Network Quality - UID: " + uid + ", TX: " + txQuality + ", RX: " + rxQuality);
        }
        
        /**
         * 第一帧渲染回调
         */
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoFrame 被调用（渲染完成）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - currentRoomId: " + currentRoomIdOf(ChannelManager.this));
            
            Logger.info("🎬 === MAIN CHANNEL FIRST FRAME RENDERED ===");
            Logger.info("🎬 UID: " + uid + ", Size: " + width + "x" + height + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎬 PlayMode: " + playModeOf(ChannelManager.this) + ", MainChannel: " + (mainChannelOf(ChannelManager.this) != null ? mainChannelOf(ChannelManager.this).getChannelId() : "null"));
            
            // RTC+RTC模式下，副频道视频的首帧也可能通过主频道Handler到达
            if (secondaryChannelOf(ChannelManager.this) != null && secondaryChannelOf(ChannelManager.this).isJoined()) {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null && pm.getSecondaryTargetUid() == uid) {
                    Logger.info("🎬 🔥 [RTC+RTC修复] 检测到副频道首帧渲染通过主handler到达 - UID: " + uid);
                    
                    // 触发副频道首帧事件
                    try {
                        eventManagerOf(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(playModeOf(ChannelManager.this)));
                        Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
                    } catch (Exception e) {
                        Logger.exception("🎬 ❌ Exception dispatching first frame event", e);
                    }
                    return;
                }
            }
            
            // 主频道渲染完成事件处理
            try {
                eventManagerOf(ChannelManager.this).notifyFirstFrame("rtc_main", uid, String.valueOf(playModeOf(ChannelManager.this)));
                Logger.info("🎬 === FIRST FRAME EVENT DISPATCHED TO FLUTTER (渲染完成) ===");
            } catch (Exception e) {
                Logger.exception("🎬 ❌ Exception dispatching first frame event", e);
            }
        }
        
        /**
         * 第一帧解码回调
         */
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - elapsed: " + elapsed + "ms");
            Logger.warn("🚨   - mainVideoSetupSuccess: " + mainVideoReadyOf(ChannelManager.this));
            Logger.warn("🚨   - currentRoomId: " + currentRoomIdOf(ChannelManager.this));
            
            // 只记录DECODED阶段，不触发首帧事件
            // 首帧事件将在onFirstRemoteVideoFrame中渲染完成时触发
            Logger.info("🎬 ⏳ 主频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }
        
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("🎵 === MAIN CHANNEL AUDIO STATE CHANGED ===");
            Logger.info("🎵 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎵 State meaning: " + audioStateText(ChannelManager.this, state) + ", Reason: " + audioReasonText(ChannelManager.this, reason));
            
            // 通知私聊管理器远程音频状态变化
            try {
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteAudioStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("🎵 ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }
        }
        
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("📺 === MAIN CHANNEL VIDEO STATE CHANGED ===");
            Logger.info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + videoStateText(ChannelManager.this, state) + ", Reason: " + videoReasonText(ChannelManager.this, reason));
            
            // RTC+RTC模式下，副频道的视频状态变化也可能通过主频道Handler到达
            PlayerManager pm;
            boolean isSecondaryUser;
            if (secondaryChannelOf(ChannelManager.this) != null && secondaryChannelOf(ChannelManager.this).isJoined()
                    && (pm = PlayerManager.getInstance()) != null && pm.getSecondaryTargetUid() == uid) {
                Logger.info("📺 🔥 [RTC+RTC修复] 检测到副频道视频状态变化通过主handler到达 - UID: " + uid);
                isSecondaryUser = true;
            } else {
                isSecondaryUser = false;
            }
            
            if (state == 2) {
                Logger.info("📺 ✅ Remote video is decoding first frame for UID: " + uid);
            }
            
            if (isSecondaryUser && (state == 1 || state == 2) && reason == 6) {
                if (secondaryVideoReadyOf(ChannelManager.this)) {
                    Logger.info("🎬 🔥 【正常流程修复】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                    try {
                        eventManagerOf(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(playModeOf(ChannelManager.this)));
                        Logger.info("🎬 ✅ 副频道首帧事件已通过视频状态变化分发到Flutter");
                    } catch (Exception e) {
                        Logger.exception("🎬 ❌ 副频道首帧事件分发失败", e);
                    }
                } else {
                    Logger.warn("🎬 ⚠️ 副频道视频状态变化但setupRemoteVideoEx未成功，不触发首帧事件 - UID: " + uid);
                    Logger.warn("🎬 ⚠️ 避免在没有画面时隐藏封面");
                }
            }
            
            // 通知私聊管理器远程视频状态变化
            try {
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteVideoStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("📺 ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }
        }
        
        @Override
        public void onRemoteVideoStats(RemoteVideoStats stats) {
            Logger.info("📊 === MAIN CHANNEL VIDEO STATS ===");
            Logger.info("📊 UID: " + stats.uid + ", Received: " + stats.receivedBitrate + "bps");
            Logger.info("📊 Resolution: " + stats.width + "x" + stats.height);
            Logger.info("📊 Frame Rate: " + stats.rendererOutputFrameRate + "fps, Decoder: "
                    + stats.decoderOutputFrameRate + "fps");
            Logger.info("📊 Packet Loss: " + stats.packetLossRate + "%, Delay: " + stats.delay + "ms");
        }
        
        @Override
        public void onRtcStats(RtcStats stats) {
            Logger.info("📈 === MAIN CHANNEL RTC STATS ===");
            Logger.info("📈 Users: " + stats.users + ", CPU: " + stats.cpuAppUsage + "%");
            Logger.info("📈 TX Bytes: " + stats.txBytes + ", RX Bytes: " + stats.rxBytes);
            Logger.info("📈 Total Duration: " + stats.totalDuration + "s");
        }
        
        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            Logger.info("PKV2-I: [ChannelManager] 📺 === USER MUTE VIDEO ===");
            Logger.info("PKV2-I: [ChannelManager] 📺 UID: " + uid + ", Muted: " + muted);
            
            // 映射为远程视频状态变化的状态和原因
            int state;
            if (muted) {
                state = 0;
            } else {
                state = 2;
            }
            int reason;
            if (muted) {
                reason = 5;
            } else {
                reason = 6;
            }
            Logger.info("PKV2-I: [ChannelManager] 🔄 转换为RemoteVideoStateChanged - State: " + state
                    + ", Reason: " + reason);
            
            try {
                PrivateChatController privateChatManager = PrivateChatController.getInstance();
                if (privateChatManager != null) {
                    privateChatManager.onRemoteVideoStateChanged(uid, state, reason);
                }
            } catch (Exception e) {
                Logger.error("PKV2-E: [ChannelManager] ❌ 通知PrivateChatManager失败: " + e.getMessage());
            }
        }
    };
    
}
