/*
 * Drives one RTC engine holding a main channel, joined with joinChannel and reported to
 * engineEventHandler, and a secondary PK channel, joined with joinChannelEx on secondaryConnection
 * and reported to rtcEventHandler. initialize must succeed before either join. joinMainChannel
 * records currentRoomId, which join callbacks and delayed mainHandler tasks check so they can drop
 * events from a room already left. The leave methods suppress repeats with flags and 500 ms
 * windows, clear local channel state and post listener callbacks themselves. Remote audio is
 * unmuted explicitly through target-uid checks and mutedUids, since secondary joins and
 * non-private main joins turn auto-subscribe off.
 */
package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import logging.Logger;

import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.plugin.FlutterPlayerPlugin;

import model.ChannelInfo;

/**
 * 频道管理器
 * 负责管理主频道和副频道
 */
public class ChannelManager extends SingletonBase {

    // 频道管理
    public final Map<String, ChannelInfo> channelMap = new ConcurrentHashMap<>();
    /**
     * Created by joinMainChannel before the engine call and marked joined only in
     * onJoinChannelSuccess. It is nulled by leaveMainChannel, resetChannelState,
     * releaseAllResources, a failed join and the stale-room branch of the join callback. If a join
     * success arrives while it is null, the callback rebuilds it from the callback's channel and
     * uid.
     */
    public ChannelInfo mainChannel;
    /**
     * Created by joinSecondaryChannel before joinChannelEx. Its channel id is what the secondary
     * join callback compares the incoming channel against to reject stale joins. It is nulled on
     * leave, on join failure, on a main/secondary channel conflict and by the reset paths, and it
     * can be rebuilt by the join callback when it arrives null.
     */
    public ChannelInfo secondaryChannel;
    
    /**
     * 频道状态监听器
     */
    public interface ChannelListener {
        /**
         * Receives "main" or "secondary". One leave can produce two calls: one from the SDK's
         * onLeaveChannel on the callback thread and one posted on mainHandler by leaveMainChannel
         * or leaveSecondaryChannel. Implementations must therefore tolerate duplicates.
         */
        void onChannelLeft(String channelType);
    }
    
    /**
     * There is a single listener slot, and cleanupOnRoomSwitch clears it. Every posted runnable
     * re-reads this field when it runs, so a listener cleared before the delay expires receives
     * nothing.
     */
    public ChannelListener listener;
    
    // 引擎相关
    public RtcEngine rtcEngine;
    /**
     * Holds the same object as rtcEngine when the created engine implements RtcEngineEx, and stays
     * null otherwise. Every secondary-channel operation either checks this field or fails inside
     * its own try block.
     */
    public RtcEngineEx rtcEngineEx;
    public Context context;
    public String appId;
    /**
     * Local copy of the play mode, set through setPlayMode and reset to 0 by cleanupOnRoomSwitch.
     * Many callbacks read PlayerManager's mode instead. The secondary join callback and both mute
     * helpers read this field, so setPlayMode must be called with a non-zero mode before a
     * secondary join succeeds, or the join is treated as stale and left.
     */
    public int playMode = 0;
    /**
     * Set to true by forceLeaveAllChannels and set back to false only at the start of
     * joinMainChannel. Until then, every secondary join success is answered with an immediate
     * leaveChannelEx.
     */
    public volatile boolean forceLeaving = false;
    /**
     * Read through isVideoEnabled by the main join callback: in mode 7 it decides whether camera
     * and microphone publishing is started. stopLocalPreview resets it to true.
     */
    public boolean previewVideoEnabled = true;
    public boolean audioEnabled = true;
    /**
     * Set to true only when a setupRemoteVideoEx call for the secondary channel returns 0, meaning
     * a view is bound, not merely when the channel is joined. Both secondary first-frame fallbacks
     * in onRemoteVideoStateChanged require it. Unbinding, leaving, a new join and the reset paths
     * set it back to false.
     */
    public boolean secondaryJoined = false;
    /**
     * Set to true only when the main-channel setupRemoteVideo returns 0, and reset at the start of
     * joinMainChannel, in resetChannelState and in releaseAllResources. The log lines refer to it
     * as mainVideoSetupSuccess.
     */
    public boolean mainJoined = false;
    /**
     * UIDs muted through muteRemoteAudioStream2. Both allowAudioResume variants refuse to unmute
     * these UIDs. setupRemoteVideo on the main channel removes the target uid first, so rebinding
     * the main target lifts its mute. The set is a plain HashSet that is cleared on room switch,
     * by clearForbiddenList and by releaseAllResources.
     */
    public final Set<Integer> mutedUids = new HashSet<>();
    
    // RTC连接实例
    public RtcConnection mainConnection;
    /**
     * Rebuilt on every joinSecondaryChannel with the channel id and local uid. The same object is
     * passed to every Ex call afterwards. leaveSecondaryChannel needs it to be non-null, otherwise
     * it takes its no-op path.
     */
    public RtcConnection secondaryConnection;
    
    // 状态管理
    public volatile boolean isLeavingMain = false;
    
    /**
     * Time of the last leaveSecondaryChannel attempt, used to ignore a second call within 500 ms.
     * A successful joinChannelEx sets it back to 0, so the first leave of a newly joined channel
     * is never swallowed by the window. Example: a leave at t=1000 followed by a join at t=1200
     * resets it to 0, and a leave at t=1300 then proceeds.
     */
    public volatile long lastSecondaryLeaveTime = 0L;
    /**
     * True from the start of leaveSecondaryChannel until onSecondaryChannelLeft runs. While it is
     * true and secondary resources still exist, joinSecondaryChannel stores the request in
     * pendingJoin instead of joining.
     */
    public volatile boolean leavingSecondaryChannel = false;
    
    /**
     * Despite its name, this holds the time at which leaveMainChannel last proceeded.
     * leaveMainChannel uses it for its 500 ms repeat window, and joinMainChannel uses it for its
     * 300 ms settle wait. Example: a leave at 10 000 ms and a join at 10 120 ms make the join
     * sleep 180 ms.
     */
    public volatile long joinTime = 0L;
    
    // 待加入的频道参数
    public static class PendingJoin {
        /**
         * The four fields are joinSecondaryChannel's arguments, kept unchanged so that
         * runPendingJoin can replay the call later.
         */
        public String channelId;
        public String token;
        public int uid;
        public ChannelInfo.ChannelRole role;
        
        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ChannelRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }
    /**
     * Holds at most one deferred secondary join, and a newer deferred request overwrites an older
     * one. It is cleared by runPendingJoin, forceLeaveAllChannels, cleanupOnRoomSwitch,
     * resetChannelState and the channel-conflict branch of joinMainChannel.
     */
    public PendingJoin pendingJoin = null;

    /**
     * Set to the id of the secondary channel being left by leaveSecondaryChannel, and set back to
     * null when that leave completes or a stuck leave is reset.
     */
    public String currentChannelId = null;
    /**
     * joinMainChannel sets it to the channel name and setRoomId sets it to the given room id. Join
     * callbacks treat "", null and "0" as "not in a room". Delayed tasks capture it when they are
     * posted and abort if it has changed by the time they run.
     */
    public volatile String currentRoomId = ""; // 当前应该连接的房间ID，用于防止旧房间回调干扰
    /**
     * Incremented once per joinMainChannel. clearConnectionRecords copies it into cleanedSeqNo.
     * leaveMainChannel compares the two values together with targetChannelId to decide whether the
     * current main channel belongs to the room being cleaned or to a newer room.
     */
    public volatile long currentSeq = 0L;
    public volatile long cleanedSeqNo = 0L;
    
    /**
     * The main channel id recorded by clearConnectionRecords. If currentSeq has moved past
     * cleanedSeqNo, leaveMainChannel still leaves when the current channel equals this id, and
     * otherwise skips the leave.
     */
    public volatile String targetChannelId = ""; // 目标频道ID
    
    /**
     * RTC引擎事件处理器
     */
    public final IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
        
        // Main join success. Outside modes 7 and 8 it first drops stale joins: the room id is
        // empty, "0" or differs from the callback channel. A dropped join mutes all remote audio,
        // leaves, and clears the main state. Otherwise it marks the main channel joined, notifies
        // listeners and Flutter, may derive a target uid, starts publishing in mode 7, and finally
        // asks PlayerManager to set up the video output.
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("\uD83C\uDFAF === MAIN CHANNEL JOIN SUCCESS ===");
            Logger.info("\uD83C\uDFAF Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");
            
            // 检查是否为旧房间的回调，避免清理当前房间的状态
            PlayerManager pm = PlayerManager.getInstance();
            // When PlayerManager is null the stale-room check is skipped entirely and the callback
            // is handled as current.
            if (pm != null) {
                int currentMode = pm.getPlayMode();
                if (currentMode != 7 && currentMode != 8) {  // 私聊/预览模式不做检查
                    String currentRoomId = ChannelManager.this.currentRoomId;
                    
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
                        // These calls go to the engine directly rather than through
                        // leaveMainChannel, so isLeavingMain, joinTime and the sequence fields
                        // keep their values. Any onLeaveChannel that results still passes through
                        // the handler below.
                        if (rtcEngine != null) {
                            rtcEngine.muteAllRemoteAudioStreams(true);
                        }
                        if (rtcEngine != null) {
                            rtcEngine.leaveChannel();
                        }
                        
                        // 清理旧房间的频道状态
                        if (mainChannel != null) {
                            mainChannel.setJoined(false);
                        }
                        
                        // Unlike leaveMainChannel, this branch also drops mainConnection, so
                        // allowAudioResumeEx no longer recognises a main connection until the next
                        // joinMainChannel.
                        mainChannel = null;
                        mainConnection = null;
                        
                        // 清理Map中的旧频道
                        channelMap.remove("main");
                        
                        Logger.info("PKV2-FIX: [ChannelManager] \u2705 旧房间频道已清理完成");
                        return; // 不继续处理当前回调
                    }
                }
            }
            
            // 确保mainChannel不为null
            if (mainChannel == null) {
                // A rebuilt entry has a null token and the BROADCASTER role, whatever role was
                // requested originally. A later renewMainToken replaces the token.
                Logger.info("\uD83D\uDD25 mainChannel为null，根据回调信息重新创建");
                mainChannel = new ChannelInfo(channel, null, uid, "main");
                mainChannel.setRole(ChannelInfo.ChannelRole.BROADCASTER); // 默认为主播角色
            }
            
            mainChannel.setJoined(true);
            
            // 通知频道管理器
            eventDispatcher.notifyJoinChannelSuccess("main", channel, uid);
            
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
                        int enableResult = rtcEngine.enableLocalVideo(true);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCF9 确保视频采集已启用 - enableLocalVideo(true)结果: " + enableResult);
                        
                        // 2. 显式启动预览
                        int startPreviewResult = rtcEngine.startPreview();
                        Logger.info("PKV2-I: [ChannelManager] \uD83C\uDFA5 确保预览已启动 - startPreview()结果: " + startPreviewResult);
                        
                        // 3. 更新频道选项，开启摄像头和麦克风推流
                        ChannelMediaOptions options = new ChannelMediaOptions();
                        options.publishCameraTrack = true;
                        options.publishMicrophoneTrack = true;
                        int updateResult = rtcEngine.updateChannelMediaOptions(options);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCE1 更新频道选项 - updateChannelMediaOptions(publishCameraTrack=true, publishMicrophoneTrack=true)结果: " + updateResult);
                        
                        // 4. 取消静音视频流
                        int muteResult = rtcEngine.muteLocalVideoStream(false);
                        Logger.info("PKV2-I: [ChannelManager] \uD83D\uDCE1 取消静音视频流 - muteLocalVideoStream(false)结果: " + muteResult);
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
            // Marks the main channel as left but keeps the object. leaveMainChannel nulls
            // mainChannel right after calling leaveChannel, so by the time this runs channelId in
            // the payload can already be "".
            Logger.info("\uD83C\uDFAF Main channel left - Users: " + stats.users + ", Total time: " + stats.totalDuration + "s");
            
            // 更新主频道状态
            if (mainChannel != null) {
                mainChannel.setJoined(false);
            }
            
            // 主频道离开成功，通过EventManager统一发送事件
            try {
                Map<String, Object> leaveData = new HashMap<>();
                leaveData.put("channelType", "main");
                leaveData.put("channelId", mainChannel != null ? mainChannel.getChannelId() : "");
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
            if (listener != null) {
                Logger.info("\uD83D\uDD25 触发主频道离开完成回调");
                listener.onChannelLeft("main");
            }
        }
        
        @Override
        public void onUserJoined(int uid, int elapsed) {
            // PKV2问题跟踪日志
            Logger.tagged("PKV2-FIX", "👤👤👤 onUserJoined 回调触发: uid=" + uid + ", elapsed=" + elapsed + "ms");
            
            // First forwards the join to the private-chat controller when any private-related
            // condition holds. Then it decides whether the uid is the target: either it matches
            // targetRemoteUid or it equals the numeric channel id. A target gets remote video; a
            // non-target is muted in modes 3, 4 and 6.
            Logger.info("\uD83D\uDC64 User joined main channel: " + uid + ", elapsed: " + elapsed + "ms");
            
            // 通过EventManager通知用户加入事件到频道管理器
            eventDispatcher.notifyUserJoined(uid, mainChannel != null ? mainChannel.getChannelId() : "");
            
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                int currentMode = playerManager.getPlayMode();
                int pendingMode = playerManager.getTargetPlayMode();
                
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
                    String ch = (mainChannel != null) ? mainChannel.getChannelId() : "";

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
                        // Only modes 3, 4 and 6 mute non-targets here. In other modes the extra
                        // user is ignored, and because auto-subscribe is off for these joins it
                        // stays unsubscribed unless something unmutes it.
                        if (mode == 3 || mode == 4 || mode == 6) {
                            // PK相关模式下静音非目标用户
                            if (rtcEngine != null) {
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音 - uid: " + uid + ", result: " + rtcEngine.muteRemoteAudioStream(uid, true) + ", 原因: PK模式下只订阅房间主人的音频");
                            } else if (rtcEngine != null) {
                                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 主频道非目标用户已静音(fallback) - uid: " + uid + ", result: " + rtcEngine.muteRemoteAudioStream(uid, true));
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
            // In mode 7 this only adds a log line; the offline event is forwarded in every mode,
            // with channelId "" when mainChannel is null.
            Logger.info("\uD83D\uDC64 User offline main channel: " + uid + ", reason: " + reason);
            
            // 私聊模式下检测用户离线事件
            if (PlayerManager.getInstance().getPlayMode() == 7) {  // 7 = 私聊模式
                Logger.info("\uD83D\uDD25 私聊模式检测到用户离线，uid: " + uid + "，直接通知Flutter层");
            }
            
            eventDispatcher.notifyUserOffline(uid, mainChannel != null ? mainChannel.getChannelId() : "", reason);
        }
        
        @Override
        public void onError(int err) {
            // Errors are logged only and change no state.
            Logger.error("\u274C Main channel error: " + err);
        }
        
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            // Only forwards the notice; renewal happens when the caller calls renewMainToken.
            Logger.warn("\u26A0\uFE0F Main channel token will expire");
            // 通过EventManager直接通知Token即将过期事件
            eventDispatcher.notifyTokenWillExpire("main", mainChannel != null ? mainChannel.getChannelId() : "");
        }
        
        @Override
        public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
            // After a reconnect this marks the existing main entry joined, without rebuilding it
            // if it is null, and passes the callback's uid unchanged to rebuildVideoCanvas. Unlike
            // the join callback, no room check runs here.
            Logger.info("\uD83D\uDD04 === MAIN CHANNEL REJOIN SUCCESS (断网重连) ===");
            Logger.info("\uD83D\uDD04 Channel: " + channel + ", UID: " + uid + ", Elapsed: " + elapsed + "ms");
            
            // 更新主频道状态
            if (mainChannel != null) {
                mainChannel.setJoined(true);
            }
            
            // 通知 PlayerManager 重连成功，触发视频画布重建
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                Logger.info("\uD83D\uDD04 通知 PlayerManager 重连成功，重建视频画布");
                playerManager.rebuildVideoCanvas(uid);
            }
            
            // 通过EventManager通知频道管理器重连成功
            eventDispatcher.notifyRejoinChannelSuccess("main", channel, uid);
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
            // Routes one rendered first frame to one event. When the secondary channel is joined
            // and the uid equals PlayerManager's PK target, it sends "rtc_secondary" and returns.
            // Otherwise it sends "rtc_main". The mode string comes from this class's playMode
            // field.
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoFrame 被调用（渲染完成）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - currentRoomId: " + currentRoomId);
            
            Logger.info("🎬 === MAIN CHANNEL FIRST FRAME RENDERED ===");
            Logger.info("🎬 UID: " + uid + ", Size: " + width + "x" + height + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎬 PlayMode: " + playMode + ", MainChannel: " + (mainChannel != null ? mainChannel.getChannelId() : "null"));
            
            // RTC+RTC模式下，副频道视频的首帧也可能通过主频道Handler到达
            if (secondaryChannel != null && secondaryChannel.isJoined()) {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null && pm.getDstTargetRemoteUid() == uid) {
                    Logger.info("🎬 🔥 检测到副频道首帧渲染通过主handler到达 - UID: " + uid);
                    
                    // 触发副频道首帧事件
                    try {
                        eventDispatcher.notifyFirstFrame("rtc_secondary", uid, String.valueOf(playMode));
                        Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
                    } catch (Exception e) {
                        Logger.exception("🎬 ❌ Exception dispatching first frame event", e);
                    }
                    return;
                }
            }
            
            // 主频道渲染完成事件处理
            try {
                eventDispatcher.notifyFirstFrame("rtc_main", uid, String.valueOf(playMode));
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
            // Decoding is logged only. Consumers hide the cover on the rendered-frame event, so
            // dispatching here could hide it before any picture shows.
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - elapsed: " + elapsed + "ms");
            Logger.warn("🚨   - mainVideoSetupSuccess: " + mainJoined);
            Logger.warn("🚨   - currentRoomId: " + currentRoomId);
            
            // 只记录DECODED阶段，不触发首帧事件
            // 首帧事件将在onFirstRemoteVideoFrame中渲染完成时触发
            Logger.info("🎬 ⏳ 主频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }
        
        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            // The state and reason are logged with the generic state and reason describers and
            // then forwarded to the private-chat controller. Exceptions from the controller are
            // caught so they never reach the SDK thread.
            Logger.info("🎵 === MAIN CHANNEL AUDIO STATE CHANGED ===");
            Logger.info("🎵 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("🎵 State meaning: " + describeVideoStateCode(state) + ", Reason: " + describeLocalReason(reason));
            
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
            Logger.info("📺 State meaning: " + describeRemoteVideoState(state) + ", Reason: " + describeChannelReason(reason));
            
            // RTC+RTC模式下，副频道的视频状态变化也可能通过主频道Handler到达
            PlayerManager pm;
            boolean isSecondaryUser;
            if (secondaryChannel != null && secondaryChannel.isJoined()
                    && (pm = PlayerManager.getInstance()) != null && pm.getDstTargetRemoteUid() == uid) {
                Logger.info("📺 🔥 检测到副频道视频状态变化通过主handler到达 - UID: " + uid);
                isSecondaryUser = true;
            } else {
                isSecondaryUser = false;
            }
            
            if (state == Constants.REMOTE_VIDEO_STATE_DECODING) {
                Logger.info("📺 ✅ Remote video is decoding first frame for UID: " + uid);
            }
            
            // Fallback secondary first-frame path. Reason 6 is REMOTE_UNMUTED in
            // describeChannelReason. Example: the uid is the PK target, state DECODING, reason 6
            // and secondaryJoined true, so an "rtc_secondary" event is sent. This can repeat an
            // event already sent from onFirstRemoteVideoFrame.
            if (isSecondaryUser && (state == Constants.REMOTE_VIDEO_STATE_STARTING || state == Constants.REMOTE_VIDEO_STATE_DECODING) && reason == 6) {
                if (secondaryJoined) {
                    Logger.info("🎬 🔥 副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                    try {
                        eventDispatcher.notifyFirstFrame("rtc_secondary", uid, String.valueOf(playMode));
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
            // Logged only.
            Logger.info("📊 === MAIN CHANNEL VIDEO STATS ===");
            Logger.info("📊 UID: " + stats.uid + ", Received: " + stats.receivedBitrate + "bps");
            Logger.info("📊 Resolution: " + stats.width + "x" + stats.height);
            Logger.info("📊 Frame Rate: " + stats.rendererOutputFrameRate + "fps, Decoder: "
                    + stats.decoderOutputFrameRate + "fps");
            Logger.info("📊 Packet Loss: " + stats.packetLossRate + "%, Delay: " + stats.delay + "ms");
        }
        
        @Override
        public void onRtcStats(RtcStats stats) {
            // Logged only.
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
            // A mute becomes STOPPED with reason 5 (REMOTE_MUTED), and an unmute becomes DECODING
            // with reason 6 (REMOTE_UNMUTED). The private-chat controller then sees the same shape
            // as a real remote-video state change.
            if (muted) {
                state = Constants.REMOTE_VIDEO_STATE_STOPPED;
            } else {
                state = Constants.REMOTE_VIDEO_STATE_DECODING;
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

    public final Set joinedUids = new HashSet<>();
    
    // 离开状态管理
    public volatile boolean secondaryVideoSetupSuccess = false;
    public volatile long leaveStartedAt = 0L;
    public volatile long joinStartedAt = 0L;
    public volatile String lastChannelId = "";
    
    // 事件和监听器
    public final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        // Handler for secondary-channel events only: it is passed to joinChannelEx and never to
        // the engine config. Errors here are logged without changing state.
        @Override
        public void onError(int err) {
            Logger.error("❌ 副频道错误: " + err);
        }
        
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // Logged only. The secondary first-frame event waits for rendering.
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] 副频道 onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - elapsed: " + elapsed + "ms");
            Logger.warn("🚨   - secondaryVideoSetupSuccess: " + secondaryJoined);
            Logger.warn("🚨   - playMode: " + playMode);
            
            // 不在这里触发首帧事件
            // onFirstRemoteVideoDecoded只是视频流解码完成，不代表已经渲染到Surface上
            // 首帧事件在 onFirstRemoteVideoFrame 回调中触发
            
            Logger.info("🎬 ⏳ 副频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }
        
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            // Dispatches "rtc_secondary" for every rendered frame that reaches this handler, with
            // no room or binding check.
            Logger.info("🎬 === 副频道首帧渲染完成（Ex接口）===");
            Logger.info("🎬 副频道远程用户: " + uid);
            Logger.info("🎬 视频尺寸: " + width + "x" + height);
            Logger.info("🎬 首帧耗时: " + elapsed + "ms");
            Logger.info("🎬 PK模式播放模式: " + playMode);
            
            try {
                // 分发副频道首帧事件到Flutter，传递playMode参数
                eventDispatcher.notifyFirstFrame("rtc_secondary", uid, String.valueOf(playMode));
                
                Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
            } catch (Exception e) {
                Logger.exception("🎬 ❌ 副频道首帧事件分发失败", e);
            }
        }
        
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Secondary join success. Four checks run in order and the first hit becomes the
            // cleanup reason: a force leave is in progress, playMode is 0, there is no room, or
            // the channel differs from secondaryChannel. A hit leaves with a connection built from
            // the callback's values. Otherwise it marks the channel joined, clears PlayerManager's
            // joining flag, schedules two view bindings, and reports the channel state.
            Logger.info("🎯 === 副频道加入成功回调（Ex接口）===");
            Logger.info("🎯 副频道: " + channel + ", UID: " + uid + ", 耗时: " + elapsed + "ms");
            Logger.info("🎯 使用joinChannelEx扩展接口加入");
            Logger.info("🎯 EventHandler hashCode: " + Integer.toHexString(hashCode()));
            Logger.info("🎯 secondaryChannel: " + (secondaryChannel != null ? "✅存在" : "❌null"));
            
            // 🔥 防御性检查：防止旧频道的回调被错误处理
            PlayerManager pm = PlayerManager.getInstance();
            // The uid reported to listeners falls back to the local uid when PlayerManager has no
            // PK target. Example: with PK target 0 and local uid 555, listeners receive 555.
            int targetUid = (pm != null && pm.getDstTargetRemoteUid() > 0) ? pm.getDstTargetRemoteUid() : uid;
            
            Logger.info("PKV2-FIX: [ChannelManager] 🔥 副频道加入成功 - channelId: " + channel + ", targetUid: " + targetUid + ", localUid: " + uid);
            
            // 检查：如果正在强制离开副频道，或副频道已被清理，或频道ID不匹配，都是旧回调
            boolean shouldCleanup = false;
            String cleanupReason = "";
            
            // 检查1：是否正在强制离开副频道
            if (forceLeaving) {
                shouldCleanup = true;
                cleanupReason = "isForceLeaving=true(正在强制离开)";
            }
            
            // 检查2：playMode是否为0（无活跃播放）
            if (!shouldCleanup && playMode == 0) {
                shouldCleanup = true;
                cleanupReason = "playMode=0(无活跃播放)";
            }
            
            // 检查3：currentRoomId是否为空或已被清理（用户已离开房间）
            // RTMP+RTC模式下主频道是RTMP，ChannelManager.currentRoomId可能还未设置
            String currentRoomId = ChannelManager.this.currentRoomId;
            // The room-id fallback covers joins where the main stream is not an RTC channel.
            // Example: currentRoomId "" and PlayerManager room 8801 let the join through and set
            // only the local variable to "8801". The captured ids in the delayed tasks below still
            // read the field.
            if (!shouldCleanup && (currentRoomId == null || currentRoomId.isEmpty() || currentRoomId.equals("0"))) {
                // 🔥 二次确认：使用PlayerManager.currentRoomId进行fallback验证
                if (pm != null) {
                    int pmRoomId = pm.getCurrentRoomId();
                    if (pmRoomId > 0) {
                        // PlayerManager.currentRoomId有值，说明用户还在房间中
                        // 不发送leaveChannelEx，允许副频道继续加入
                        Logger.info("PKV2-FIX: [joinChannelSuccess副频道] ChannelManager.currentRoomId为空，但PlayerManager.currentRoomId=" + pmRoomId + "，允许副频道加入");
                        Logger.info("PKV2-FIX:   - 场景：RTMP+RTC模式下主频道是RTMP，ChannelManager.currentRoomId未被设置");
                        Logger.info("PKV2-FIX:   - 解决：fallback到PlayerManager.currentRoomId验证用户是否在房间中");
                        // shouldCleanup保持为false，允许流程继续
                        currentRoomId = String.valueOf(pmRoomId); // 使用PlayerManager的currentRoomId
                    } else {
                        // PlayerManager.currentRoomId也为0，确认用户已离开房间
                        shouldCleanup = true;
                        cleanupReason = "currentRoomId=" + ChannelManager.this.currentRoomId + "(已离开房间-双重确认)";
                    }
                } else {
                    // PlayerManager为null，视为已离开房间
                    shouldCleanup = true;
                    cleanupReason = "currentRoomId=" + currentRoomId + "(已离开房间)";
                }
            }
            
            // 检查4：channelId是否匹配当前secondaryChannel的id
            if (!shouldCleanup && secondaryChannel != null && !channel.equals(secondaryChannel.getChannelId())) {
                shouldCleanup = true;
                cleanupReason = "channelId不匹配(期望:" + secondaryChannel.getChannelId() + ",实际:" + channel + ")";
            }
            
            if (shouldCleanup) {
                Logger.warn("PKV2-FIX: [ChannelManager] 🚫 检测到旧副频道回调，立即离开");
                Logger.warn("PKV2-FIX: [ChannelManager]   原因: " + cleanupReason);
                Logger.warn("PKV2-FIX: [ChannelManager]   channelId: " + channel + ", uid: " + uid);
                Logger.warn("PKV2-FIX: [ChannelManager]   当前playMode: " + playMode + ", roomId: " + ChannelManager.this.currentRoomId);
                
                // 立即离开旧的副频道
                if (rtcEngineEx != null) {
                    try {
                        // The connection is built from the callback's channel and uid, so the
                        // leave targets exactly the stale connection, whatever secondaryConnection
                        // currently holds. No local fields change in this branch.
                        RtcConnection leaveConnection = new RtcConnection(channel, uid);
                        rtcEngineEx.leaveChannelEx(leaveConnection);
                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 已发送leaveChannelEx清理残留副频道");
                    } catch (Exception e) {
                        Logger.error("PKV2-FIX: [ChannelManager] ❌ leaveChannelEx异常: " + e.getMessage());
                    }
                }
                return; // 直接返回，不继续处理
            }
            
            if (secondaryChannel != null) {
                Logger.info("🎯 secondaryChannel.channelId: " + secondaryChannel.getChannelId());
                Logger.info("🎯 回调channel: " + channel);
                secondaryChannel.setJoined(true);
                eventDispatcher.notifyJoinChannelSuccess("secondary", channel, targetUid);
                Logger.info("🎯 ✅ 副频道状态更新为已加入");
            } else {
                // secondaryChannel为null，恢复副频道状态
                Logger.warn("⚠️ secondaryChannel为null，尝试恢复（playMode=" + playMode + ", roomId=" + ChannelManager.this.currentRoomId + "）");
                
                // 恢复secondaryChannel
                secondaryChannel = new ChannelInfo(channel, null, uid, "secondary");
                secondaryChannel.setJoined(true);
                secondaryChannel.setConnection(secondaryConnection);
                
                // 重新添加到channelMap，确保后续回调能正常处理
                channelMap.put("secondary", secondaryChannel);
                
                // 通知状态变化
                eventDispatcher.notifyJoinChannelSuccess("secondary", channel, targetUid);
                
                Logger.info("🎯 ✅ 副频道状态恢复并更新为已加入");
            }
            
            // 重置isJoiningSecondaryChannel标志
            PlayerManager pm2 = PlayerManager.getInstance();
            if (pm2 != null) {
                // Clears PlayerManager's joining flag only after a join is accepted; rejected
                // joins leave that flag as it was.
                pm2.resetJoiningSecondaryChannel(); // 调用重置方法
                Logger.info("🔓 副频道加入成功，重置isJoiningSecondaryChannel标志");
            }
            
            // 副频道加入成功后，设置远程视频（使用PlayerManager保存的targetUid）
            if (pm2 != null) {
                Logger.info("🎯 === onJoinChannelSuccess副频道视频设置调试 ===");
                Logger.info("🎯 PlayerManager: " + (pm2 != null ? "✅存在" : "❌为空"));
                int targetRemoteUid = pm2.getDstTargetRemoteUid();
                Logger.info("🎯 getDstTargetRemoteUid(): " + targetRemoteUid);
                Logger.info("🎯 targetUid > 0: " + (targetRemoteUid > 0));
                
                if (targetRemoteUid > 0) {
                    // Two delayed bindings follow: one at 300 ms that needs only a TextureView,
                    // and one at 500 ms that also needs an available surface. Both abort if
                    // currentRoomId changed. Both go through setupRemoteVideo on the secondary
                    // path, so they use secondaryConnection and update secondaryJoined.
                    // removeCallbacksAndMessages(null) in the room-switch and conflict paths
                    // cancels them.
                    Logger.info("🎯 副频道加入成功，立即设置远程视频 - targetUid: " + targetRemoteUid);
                    // 捕获当前房间ID，在延迟任务中校验房间是否已切换
                    final String capturedRoomId1 = ChannelManager.this.currentRoomId;
                    // 延迟300ms确保频道就绪
                    if (mainHandler != null) {
                        mainHandler.postDelayed(() -> {
                            try {
                                // 🔥 异步执行前校验：如果房间已切换，立即返回
                                if (!capturedRoomId1.equals(ChannelManager.this.currentRoomId)) {
                                    Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道视频设置被取消（房间已切换: " + capturedRoomId1 + " → " + ChannelManager.this.currentRoomId + "）");
                                    return;
                                }
                                
                                VideoViewManager viewManager = VideoViewManager.getInstance();
                                Logger.info("🎯 ViewManager: " + (viewManager != null ? "✅存在" : "❌为空"));
                                if (viewManager != null) {
                                    // 确保TextureView已经创建并可用
                                    VideoViewSlot subSlot = viewManager.getSmallWindowSlot();
                                    Logger.info("🎯 SubSlot: " + (subSlot != null ? "✅" + subSlot.getSlotId() : "❌为空"));
                                    if (subSlot != null) {
                                        TextureView subTextureView = subSlot.getTextureView();
                                        Logger.info("🎯 TextureView: " + (subTextureView != null ? "✅存在" : "❌为空"));
                                        if (subTextureView != null) {
                                            Logger.info("🎯 TextureView hashCode: " + Integer.toHexString(subTextureView.hashCode()));
                                            Logger.info("🎯 TextureView.isAvailable(): " + subTextureView.isAvailable());
                                            ChannelManager.this.setupRemoteVideo(subTextureView, false, targetRemoteUid);
                                            Logger.info("🎯 ✅ 副频道加入成功后，远程视频设置已调用");
                                        } else {
                                            Logger.warn("🎯 ⚠️ 副频道TextureView为空，无法设置远程视频");
                                        }
                                    } else {
                                        Logger.warn("🎯 ⚠️ 副频道VideoViewSlot为空，无法设置远程视频");
                                    }
                                } else {
                                    Logger.warn("🎯 ⚠️ VideoViewManager为空，无法设置远程视频");
                                }
                            } catch (Exception e) {
                                Logger.exception("🎯 ❌ 副频道加入成功后设置远程视频失败", e);
                            }
                        }, 300);
                    }
                } else {
                    Logger.warn("🎯 ⚠️ 副频道targetUid为0或负数，无法设置远程视频 - targetUid: " + targetRemoteUid);
                }
                
                // 延迟再绑定一次视图，确保TextureView已完成布局
                int retargetUid = pm2.getDstTargetRemoteUid(); // 使用PlayerManager的targetUid而不是加入成功的uid
                if (retargetUid > 0) {
                    // 捕获当前房间ID，在延迟任务中校验房间是否已切换
                    final String capturedRoomId2 = ChannelManager.this.currentRoomId;
                    // 延迟重新绑定，确保TextureView已完成布局
                    if (mainHandler != null) {
                        mainHandler.postDelayed(() -> {
                            try {
                                // 🔥 异步执行前校验：如果房间已切换，立即返回
                                if (!capturedRoomId2.equals(ChannelManager.this.currentRoomId)) {
                                    Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道重新绑定被取消（房间已切换）");
                                    return;
                                }
                                
                                VideoViewManager viewManager = VideoViewManager.getInstance();
                                if (viewManager != null) {
                                    VideoViewSlot subSlot = viewManager.getSmallWindowSlot();
                                    if (subSlot != null) {
                                        TextureView subTextureView = subSlot.getTextureView();
                                        if (subTextureView != null && subTextureView.isAvailable()) {
                                            Logger.info("🔄 副频道加入成功后重新绑定视图 - UID: " + retargetUid);
                                            ChannelManager.this.setupRemoteVideo(subTextureView, false, retargetUid);
                                            Logger.info("✅ 副频道视图重新绑定完成");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.exception("❌ 副频道加入成功后重新绑定失败", e);
                            }
                        }, 500); // 延迟500ms，确保布局完成
                    }
                }
                
                // 告知Flutter层频道状态
                FlutterPlayerPlugin.reportChannelState(ChannelManager.this.isMainChannelJoined(), true);
            }
        }
        
        @Override
        public void onLeaveChannel(RtcStats stats) {
            // Marks the secondary channel as left. leaveSecondaryChannel nulls secondaryChannel
            // synchronously, so channelId in the payload can be "". The listener may also receive
            // a second "secondary" call posted by leaveSecondaryChannel.
            Logger.info("🎯 === 副频道离开成功回调（Ex接口）===");
            Logger.info("🎯 PK通话时长: " + stats.totalDuration + "s");
            Logger.info("🎯 PK用户数: " + stats.users);
            
            if (secondaryChannel != null) {
                secondaryChannel.setJoined(false);
                Logger.info("🎯 副频道状态更新为已离开");
            }
            
            // 派发leaveChannelSuccess事件到Flutter
            try {
                Map<String, Object> result = new HashMap<>();
                result.put("channelType", "secondary");
                result.put("channelId", secondaryChannel != null ? secondaryChannel.getChannelId() : "");
                result.put("stats", new HashMap<String, Object>() {{
                    put("users", stats.users);
                    put("totalDuration", stats.totalDuration);
                    put("txBytes", stats.txBytes);
                    put("rxBytes", stats.rxBytes);
                }});
                result.put("timestamp", System.currentTimeMillis());
                
                Logger.info("PKV2-I: 派发leaveChannelSuccess事件到Flutter - channelType: secondary");
                EventManager.getInstance().dispatchEvent("leaveChannelSuccess", result);
            } catch (Exception e) {
                Logger.exception("PKV2-E: 派发leaveChannelSuccess事件失败", e);
            }
            
            // 触发回调
            if (listener != null) {
                Logger.info("🔥 触发副频道离开完成回调");
                listener.onChannelLeft("secondary");
            }
        }
        
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // Same fallback rule as the main handler, applied to every uid reaching this handler
            // rather than only the PK target. Unlike the main handler, state changes are not
            // forwarded to the private-chat controller.
            Logger.info("📺 === SECONDARY CHANNEL VIDEO STATE CHANGED ===");
            Logger.info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + describeRemoteVideoState(state) + ", Reason: " + describeChannelReason(reason));
            
            // 在Agora SDK回调中触发首帧事件（作为备选方案）
            // 当远端用户的视频状态变化为STARTING/DECODING，且原因为REMOTE_UNMUTED时触发首帧事件
            if ((state == Constants.REMOTE_VIDEO_STATE_STARTING || state == Constants.REMOTE_VIDEO_STATE_DECODING) && reason == 6) { // state==1(STARTING)/2(DECODING), reason==6(REMOTE_UNMUTED)
                // 只在setupRemoteVideoEx成功后才触发首帧事件，避免在没有画面时隐藏封面
                if (secondaryJoined) {
                    Logger.info("🎬 🔥 【备选触发】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                    
                    try {
                        eventDispatcher.notifyFirstFrame("rtc_secondary", uid, String.valueOf(playMode));
                        Logger.info("🎬 ✅ 副频道首帧事件已通过备选方案分发到Flutter");
                    } catch (Exception e) {
                        Logger.exception("🎬 ❌ 副频道首帧事件分发失败（备选方案）", e);
                    }
                } else {
                    Logger.warn("🎬 ⚠️ 副频道视频状态变化但setupRemoteVideoEx未成功，不触发首帧事件 - UID: " + uid);
                    Logger.warn("🎬 ⚠️ 避免在没有画面时隐藏封面");
                }
            }
        }
        
        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            // Only forwards the notice; renewSecondaryToken performs the renewal by leaving and
            // rejoining.
            Logger.warn("⚠️ 副频道token即将过期");
            eventDispatcher.notifyTokenWillExpire("secondary", secondaryChannel != null ? secondaryChannel.getChannelId() : "");
        }
        
        @Override
        public void onUserJoined(int uid, int elapsed) {
            // Only an exact match with PlayerManager's PK target sets up video. Unlike the main
            // channel there is no channel-id rule and non-targets are not muted; they simply stay
            // unsubscribed.
            Logger.info("👤 副频道用户加入: " + uid + ", 耗时: " + elapsed + "ms");
            eventDispatcher.notifyUserJoined(uid, secondaryChannel != null ? secondaryChannel.getChannelId() : "");
            
            try {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null) {
                    int targetUid = pm.getDstTargetRemoteUid(); // 使用PlayerManager保存的目标用户ID
                    // 只有当加入的 uid 等于 PlayerManager 保存的 targetUid 时才设置远程视频
                    if (uid == targetUid) {
                        Logger.info("🎯 副频道目标用户加入，触发远程视频设置: " + uid);
                        pm.setupTargetRemoteVideo(uid);
                    } else {
                        Logger.debug("👤 副频道非目标用户加入，忽略（不设置视频画布）- uid: " + uid + ", 期望: " + targetUid);
                    }
                }
            } catch (Exception e) {
                Logger.exception("处理副频道用户加入失败", e);
            }
        }
        
        @Override
        public void onUserOffline(int uid, int reason) {
            // Forwarded with channelId "" when secondaryChannel is null.
            Logger.info("👤 副频道用户离线: " + uid + ", 原因: " + reason);
            // 记录副频道用户离开事件
            eventDispatcher.notifyUserOffline(uid, secondaryChannel != null ? secondaryChannel.getChannelId() : "", reason);
        }
    };

    /**
     * Fetched once in the constructor. The callbacks use it without a null check, while the
     * preview notify helpers check it.
     */
    public EventManager eventDispatcher;
    /**
     * Bound to the main looper, so every delayed task runs on the UI thread.
     * removeCallbacksAndMessages(null) in cleanupOnRoomSwitch and in the conflict branch of
     * joinMainChannel cancels every pending task: posted listener calls, view bindings,
     * pending-join replays and the one-second leave watchdog.
     */
    public Handler mainHandler;
    
    
    

    
    


    
    public ChannelManager() {
        // Only fetches the dispatcher and creates the handler; no engine exists until initialize
        // runs.
        eventDispatcher = EventManager.getInstance();
        mainHandler = new Handler(Looper.getMainLooper());
        
        Logger.debug("ChannelManager created");
    }

    public static ChannelManager getInstance() {
        // Delegates to SingletonBase.getOrCreate with a supplier that creates a new
        // ChannelManager.
        return (ChannelManager) SingletonBase.getOrCreate(ChannelManager.class, () -> new ChannelManager());
    }

    private int getPlayMode() {
        // Returns this class's field, not PlayerManager's mode.
        return playMode;
    }
    
    /**
     * 设置监听器
     */
    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }
    

    
    
    

    public volatile long leaveSeqNo = 0;

    /**
     * 设置播放模式（PlayMode变化时调用）
     */
    public void setPlayMode(int newPlayMode) {
        // Stores the mode and then runs checkPlayModeChannels, which only logs; no channel is
        // joined or left here.
        this.playMode = newPlayMode;
        Logger.info("🔧 ChannelManager设置播放模式: " + newPlayMode);
        
        // 播放模式变化后，触发频道状态检查
        checkPlayModeChannels();
    }
    
    /**
     * 设置预览音频状态（AudioMuted变化时调用）
     */
    public void setPreviewAudioEnabled(boolean enabled) {
        // Only stores the flag. setPreviewAudioEnabled2 is the variant that also calls the engine.
        this.audioEnabled = enabled;
        Logger.info("🔥 预览音频状态已更新: " + enabled);
    }
    
    /**
     * 设置预览视频状态（VideoMuted变化时调用）
     */
    public void setPreviewVideoEnabled(boolean enabled) {
        // Only stores the flag; isVideoEnabled reads it back for the mode-7 publish decision.
        this.previewVideoEnabled = enabled;
        Logger.info("🔥 预览视频状态已更新: " + enabled);
    }

    /**
     * 设置本地视频预览，交由PlayerManager使用当前rtcEngine处理
     */
    public final void setupLocalPreview() {
        // Passes the current rtcEngine, which may be null, to PlayerManager. Failures are logged
        // only and no status is returned.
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
        // Binds a TextureView to a remote uid. On the main channel it lifts the uid's mute entry,
        // unmutes its video, runs the audio gate, calls setupRemoteVideo, sets mainJoined, records
        // the uid in PlayerManager and restores ancestor alpha. On the secondary channel it
        // requires secondaryChannel, secondaryConnection and rtcEngineEx, then uses the Ex calls
        // and sets secondaryJoined from the result.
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
        
        // An unavailable surface is logged, but the canvas is bound anyway.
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
                // The uid leaves the mute list before the audio gate runs, so rebinding the main
                // target unmutes it unless it is blocked by being in a game, not being the target,
                // or being the PK opponent in a PK mode.
                if (mutedUids.remove(remoteUid)) {
                    Logger.info("PKV2-FIX: [ChannelManager] 🧹 从禁言列表移除主频道目标UID: " + remoteUid);
                }
                // Video is unmuted unconditionally and audio only through the gate. With
                // auto-subscribe off, these explicit calls are what subscribe the target.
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
                    int dstTargetUid = (pm != null) ? pm.getDstTargetRemoteUid() : 0;
                    // Example: with PK target 3003 and PlayerManager mode 1, the alpha restore is
                    // skipped. With PK target 0, any ancestor alpha below 1 is set back to 1.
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
                Logger.info("📺 副频道: " + secondaryChannel.getChannelId());
                Logger.info("📺 Connection.channelId: " + secondaryConnection.channelId);
                Logger.info("📺 Connection.localUid: " + secondaryConnection.localUid);
                Logger.info("📺 目标UID: " + remoteUid);
                
                if (rtcEngineEx == null) {
                    Logger.error("❌ RtcEngineEx不可用，无法设置副频道远程视频");
                    return;
                }
                
                Logger.info("PKV2-I: [ChannelManager] 🔊 手动订阅副频道目标用户音视频 - uid: " + remoteUid);
                // Same subscribe order as the main path, but mutedUids is not cleared here, so an
                // opponent muted by the user stays muted.
                rtcEngineEx.muteRemoteVideoStreamEx(remoteUid, false, secondaryConnection);
                allowAudioResumeEx(remoteUid, secondaryConnection, "setupVideoForTargetUser-secondary");
                // 使用setupRemoteVideoEx绑定到secondaryConnection
                int ret = rtcEngineEx.setupRemoteVideoEx(remoteCanvas, secondaryConnection);
                Logger.info("📺 setupRemoteVideoEx结果: " + ret + (ret == 0 ? " ✅成功" : " ❌失败"));
                
                if (ret == 0) {
                    Logger.info("✅ 副频道远程视频设置成功，UID: " + remoteUid);
                    Logger.info("✅ 使用单引擎setupRemoteVideoEx扩展接口");
                    // secondaryJoined always reflects the latest Ex binding result.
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
        // Binds the small-window TextureView to targetUid on a connection built from channelId
        // plus the current secondaryConnection's local uid, or 0 when none exists. It runs 50 ms
        // after joinChannelEx, usually before the join callback. Success sets secondaryJoined;
        // failures leave the flag as it was.
        try {
            Logger.info("🔥🔥🔥 setupSecondaryRemoteVideoImmediately开始");
            Logger.info("  - channelId: " + channelId);
            Logger.info("  - targetUid: " + targetUid);
            
            VideoViewManager viewManager = VideoViewManager.getInstance();
            if (viewManager == null) {
                Logger.warn("  - ❌ VideoViewManager为null");
                return;
            }
            
            VideoViewSlot slot = viewManager.getSmallWindowSlot();
            if (slot == null) {
                Logger.warn("  - ❌ 副槽位为null");
                return;
            }
            Logger.info("  - ✅ 获取到副槽位: " + slot.getSlotId());
            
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
                Logger.info("🔥🔥🔥 ✅ 副频道视图立即绑定成功");
                secondaryJoined = true;
                return;
            }
            Logger.warn("  - ❌ setupRemoteVideoEx失败，错误码: " + ret);
            
        } catch (Exception e) {
            Logger.error("🔥🔥🔥 ❌ 立即绑定异常: " + e.getMessage(), e);
        }
    }

    //按播放模式检查频道状态
    public final void checkPlayModeChannels() {
        // 根据播放模式检查相应的频道状态
        switch (playMode) {
            case 0:
                // Only logs the expected channel states for each mode; no channel is joined, left
                // or reset here.
                Logger.debug("播放模式未设置，跳过频道检查");
                break;
            case 1: // 单RTC频道
            case 7: // 单RTC频道
                if (!isMainChannelJoined()) {
                    Logger.warn("🔍 [Mode " + playMode + "] Main RTC channel not joined");
                } else {
                    Logger.debug("🔍 [Mode " + playMode + "] Single RTC channel status OK");
                }
                break;
            case 2: // 纯RTMP
            case 5: // 纯RTMP
                // RTMP模式下不检查RTC频道
                Logger.debug("🔍 [Mode " + playMode + "] 纯RTMP模式，不检查RTC频道");
                break;
            case 3: // 主副双RTC频道
                if (!isMainChannelJoined()) {
                    Logger.warn("🔍 [Mode 1] Main RTC channel not joined");
                }
                if (!isSecondaryChannelJoined()) {
                    Logger.warn("🔍 [Mode 1] Secondary RTC channel not joined");
                }
                break;
            case 4: // RTC主频道+RTMP
                if (!isMainChannelJoined()) {
                    Logger.warn("🔍 [Mode 2] RTC main channel not joined");
                }
                // RTMP部分这里不检查
                Logger.debug("🔍 [Mode 2] RTMP部分由RtmpPlayerWrapper管理");
                break;
            case 6: // RTMP+RTC混合模式
                if (!isMainChannelJoined()) {
                    Logger.warn("🔍 [Mode 6] RTMP+RTC主频道未加入");
                } else {
                    Logger.debug("🔍 [Mode 6] RTMP+RTC主频道状态正常");
                }
                // RTMP部分这里不检查
                Logger.debug("🔍 [Mode 6] RTMP部分由RtmpPlayerWrapper管理");
                break;
            case 8: // 本地预览，不检查频道
                Logger.debug("🔍 [Mode " + playMode + "] 本地预览模式，跳过频道检查");
                break;
            default:
                Logger.warn("🔍 未知播放模式: " + playMode + "，跳过频道检查");
        }
    }
    
    /**
     * 重新绑定副频道远程视频
     */
    public void rebindRemoteVideo(TextureView textureView, int targetUid) {
        // Requires a non-null view with an available surface, a joined secondary channel and
        // targetUid > 0. setupRemoteVideo returns nothing, so the actual outcome is visible only
        // in secondaryJoined.
        Logger.info("🔥 === 重新绑定副频道远程视频 ===");
        Logger.info("🔥 TargetUid: " + targetUid);
        Logger.info("🔥 TextureView: " + (textureView != null ? Integer.toHexString(textureView.hashCode()) : "null"));
        
        if (textureView == null) {
            Logger.warn("⚠️ TextureView为空，无法重新绑定");
            return;
        }
        
        if (!textureView.isAvailable()) {
            Logger.warn("⚠️ TextureView Surface未准备好，无法重新绑定");
            return;
        }
        
        if (!isSecondaryChannelJoined()) {
            Logger.warn("⚠️ 副频道未加入，无法重新绑定");
            return;
        }
        
        if (targetUid <= 0) {
            Logger.warn("⚠️ targetUid无效: " + targetUid);
            return;
        }
        
        try {
            // 使用setupRemoteVideo方法来重新绑定Surface
            Logger.info("🔥 调用setupRemoteVideo重新绑定 - UID: " + targetUid);
            setupRemoteVideo(textureView, false, targetUid);
            Logger.info("✅ 副频道远程视频重新绑定成功");
        } catch (Exception e) {
            Logger.error("❌ 重新绑定副频道远程视频失败", e);
        }
    }

    /**
     * 记录清理目标序列号与频道ID
     */
    public void clearConnectionRecords() {

        // 记录到目标频道ID和目标序列号
        cleanedSeqNo = currentSeq;
        // Pairs with the currentSeq snapshot into cleanedSeqNo just above. Example: with
        // currentSeq 5 and main "1001", cleanedSeqNo becomes 5 and the target becomes "1001". If a
        // join to "2002" raises currentSeq to 6 before leaveMainChannel runs, that leave is
        // skipped. If the main channel is still "1001" with seq 6, it leaves.
        targetChannelId = (mainChannel!=null && mainChannel.getChannelId()!=null)?mainChannel.getChannelId():"";
        Logger.info("🧹 [连接序列号] 记录清理目标序列号: "+cleanedSeqNo);
        Logger.info("🧹 [连接序列号] 记录清理目标频道ID: "+(targetChannelId.isEmpty()?"(空)":targetChannelId));
        Logger.info("🧹 [连接序列号] 清理目标频道: "+(targetChannelId.isEmpty()?"(空)":targetChannelId));
        Logger.info("🧹 [连接序列号] 当前房间ID: " + (currentRoomId));
    }

    /**
     * 刷新远程视频订阅状态：对主、副频道的目标用户重新取消视频静音
     */
    public void refreshRemoteVideoSubscriptions() {
        // Unmutes only video; audio stays under allowAudioResume's rules. Each channel is
        // refreshed only when its target uid is positive and its engine and connection are
        // available.
        Logger.info("PKV2-NET: [ChannelManager] 🌐 刷新 RTC 远程视频订阅");
        
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            int targetUid = (playerManager != null) ? playerManager.getTargetRemoteUid() : 0;
            int pkOpponentUid = (playerManager != null) ? playerManager.getDstTargetRemoteUid() : 0;
            
            // 🔥 只刷新 RTC 路的远程视频订阅

            // 重新订阅主频道远程视频
            if (targetUid > 0 && rtcEngine != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新主频道远程视频订阅 - uid: " + targetUid);
                rtcEngine.muteRemoteVideoStream(targetUid, false);
            }
            
            // 重新订阅副频道远程视频（使用RtcEngineEx API）
            if (pkOpponentUid > 0 && rtcEngineEx != null && secondaryConnection != null) {
                Logger.info("PKV2-NET: [ChannelManager] 🎥 刷新副频道远程视频订阅 - uid: " + pkOpponentUid);
                rtcEngineEx.muteRemoteVideoStreamEx(pkOpponentUid, false, secondaryConnection);
            }

            Logger.info("PKV2-NET: [ChannelManager] ✅ 刷新远程视频订阅完成");
        } catch (Exception e) {
            Logger.error("PKV2-E: [ChannelManager] 刷新远程视频订阅异常: " + e.getMessage());
        }
    }

    // ===== Token续期方法 =====
    /**
     * 主频道token续期
     */
    public int renewMainToken(String newToken) {
        // Returns 3 when there is no engine or main channel. The new token is stored only when the
        // engine returns 0, and an exception returns 1.
        if (rtcEngine == null || mainChannel == null) {
            return 3;
        }
        
        try {
            int result = rtcEngine.renewToken(newToken);
            if (result == 0) {
                // 更新本地token记录
                mainChannel.setToken(newToken);
                Logger.info("Main channel token renewed");
            }
            return result;
        } catch (Exception e) {
            Logger.error("Exception renewing main token", e);
            return 1;
        }
    }
    
    /**
     * 副频道token续期（先离开再用新token重新加入）
     */
    public int renewSecondaryToken(String newToken) {
        // Renews the secondary token by leaving and rejoining with the saved channel, uid and
        // role. On the normal leave path onSecondaryChannelLeft runs synchronously, so the join is
        // not deferred. If the leave was skipped by its 500 ms window it still returns 0, and the
        // join then finds the same channel id and returns 0 without rejoining.
        if (rtcEngine == null || secondaryChannel == null || secondaryConnection == null) {
            Logger.error("🎯 === 副频道token续期失败：对象为空 ===");
            Logger.error("🎯 rtcEngine: " + (rtcEngine != null ? "✅存在" : "❌空值"));
            Logger.error("🎯 secondaryChannel: " + (secondaryChannel != null ? "✅存在" : "❌空值"));
            Logger.error("🎯 secondaryConnection: " + (secondaryConnection != null ? "✅存在" : "❌空值"));
            return 3;
        }
        
        try {
            Logger.info("🎯 === 开始续期副频道token ===");
            Logger.info("🎯 频道: " + secondaryChannel.getChannelId());
            // A null newToken throws here, and the catch returns 1.
            Logger.info("🎯 新Token: " + (newToken.length() > 12 ? newToken.substring(0, 12) + "..." : newToken));
            
            Logger.info("🎯 副频道token更新策略：先离开再重新加入");
            
            // 保存副频道信息
            String channelId = secondaryChannel.getChannelId();
            int uid = secondaryChannel.getUid();
            ChannelInfo.ChannelRole role = secondaryChannel.getRole();
            
            // 离开副频道
            Logger.info("🎯 离开副频道");
            int leaveResult = leaveSecondaryChannel();
            if (leaveResult != 0) {
                Logger.error("❌ 离开副频道失败，错误码: " + leaveResult);
                return leaveResult;
            }
            
            // 使用新token重新加入
            Logger.info("🎯 使用新token重新加入副频道");
            int joinResult = joinSecondaryChannel(channelId, newToken, uid, role);
            
            if (joinResult == 0) {
                Logger.info("✅ 副频道token续期成功（重新加入方式）");
                Logger.info("✅ 频道: " + channelId);
                return 0;
            } else {
                Logger.error("❌ 副频道token续期失败（重新加入失败）");
                Logger.error("❌ 错误码: " + joinResult + " (" + describeErrorCode(joinResult) + ")");
                Logger.error("❌ 频道: " + channelId);
                return joinResult;
            }
        } catch (Exception e) {
            Logger.error("❌ 副频道token续期异常", e);
            Logger.error("❌ 频道: " + secondaryChannel.getChannelId());
            return 1;
        }
    }

    /**
     * 预览结束时重置摄像头状态（仅记录日志）
     */
    public final void resetCameraToFront() {
        // Only writes log lines; no camera call is made.
        Logger.info("PKV2-I: [Preview] 🔄 重置摄像头为前置（预览结束）");
        
        try {
            PrivateChatController privateChatController = PrivateChatController.getInstance();
            if (privateChatController != null && rtcEngine != null) {
                Logger.info("PKV2-I: [Preview] 📷 执行摄像头重置操作");
                Logger.info("PKV2-I: [Preview] 📷 摄像头状态重置完成");
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 重置摄像头失败: " + e.getMessage());
        }
    }


    /**
     * 允许音频恢复（播放模式检查）
     * @param uid 用户ID
     * @param source 来源标识
     * @return 是否允许音频恢复
     */
    public boolean allowAudioResume(int uid, String source) {
        // 🎮 游戏中检查 - 阻止所有音频恢复
        if (PlayerManager.getInstance().isInGame()) {
            // Gate order for unmuting remote audio: in a game, in mutedUids, no PlayerManager, not
            // the target, or the PK opponent in modes 3, 4, 5 or 6 all refuse. Example: target
            // 1001 and uid 2002 are refused; target 0 and uid 2002 in mode 1 are allowed, because
            // 0 disables the target filter.
            Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝音频恢复(游戏中) - uid: " + uid + ", source: " + source);
            return false;
        }
        // 检查禁言列表
        if (mutedUids.contains(uid)) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝音频恢复(禁言列表) - uid: " + uid + ", source: " + source);
            return false;
        }
        
        PlayerManager manager = PlayerManager.getInstance();
        if (manager == null) {
            Logger.warn("PKV2-AUDIO: [ChannelManager] ⚠️ PlayerManager为空，拒绝订阅");
            return false;
        }
            
        // A true return means the unmute was issued on the main engine, or would have been had
        // rtcEngine existed.
        int targetUid = manager.getTargetRemoteUid();
        int pkOpponentUid = manager.getDstTargetRemoteUid();
        int playMode = manager.getPlayMode();
                
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔍 白名单检查 - uid: " + uid + 
                ", 目标: " + targetUid + ", PK对手: " + pkOpponentUid + 
                ", playMode: " + playMode);
                
        // 基础过滤：只允许订阅目标用户
        if (targetUid > 0 && uid != targetUid) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝订阅非目标用户 - uid: " + uid + 
                    ", 目标: " + targetUid + ", source: " + source);
            return false;
        }
            
        // PK模式下的额外检查
        if (playMode == 3 || playMode == 4 || playMode == 6 ||  playMode == 5) { // PK模式
            if (pkOpponentUid > 0 && uid == pkOpponentUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝订阅PK对手（防止回音） - uid: " + uid + 
                        ", source: " + source + ", playMode: " + playMode);

                return false;
            }
        }
            
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔊 允许音频恢复 - uid: " + uid + 
                ", source: " + source);
        if (rtcEngine != null) {
            rtcEngine.muteRemoteAudioStream(uid, false);
        }
        
        return true;
    }

    /**
     * 音频恢复方法 - 带有Connection参数
     * 用于副频道和主频道的精确控制
     * @param uid 远程用户ID
     * @param channelConnection RTC连接对象
     * @param source 来源标识
     * @return true:允许 false:拒绝
     */
    public boolean allowAudioResumeEx(int uid, RtcConnection channelConnection, String source) {
        // 🎮 游戏中检查 - 阻止所有音频恢复
        if (PlayerManager.getInstance().isInGame()) {
            // The same gate for a specific connection. Rules are chosen by matching
            // channelConnection's channel id against mainConnection and secondaryConnection; a
            // connection matching neither gets no target filtering. Example: on the secondary
            // connection with target 1001 and PK target 2002, uid 1001 is refused and uid 2002 is
            // allowed. channelConnection must not be null.
            Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝音频恢复Ex(游戏中) - uid: " + uid + ", channel: " + channelConnection.channelId + ", source: " + source);
            return false;
        }
        // 检查禁言列表
        if (mutedUids.contains(uid)) {
            Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝音频恢复Ex(禁言列表) - uid: " + uid + ", source: " + source);
            return false;
        }
        
        PlayerManager manager = PlayerManager.getInstance();
        if (manager == null) {
            Logger.warn("PKV2-AUDIO: [ChannelManager] ⚠️ PlayerManager为空，拒绝订阅");
            return false;
        }
            
        int targetUid = manager.getTargetRemoteUid();
        int pkOpponentUid = manager.getDstTargetRemoteUid();
        int playMode = manager.getPlayMode();

        // 判断是主频道还是副频道
        boolean isMainChannelConnection = (mainConnection != null && channelConnection.channelId != null &&
                channelConnection.channelId.equals(mainConnection.channelId));
        boolean isSecondaryChannelConnection = (secondaryConnection != null && channelConnection.channelId != null &&
                channelConnection.channelId.equals(secondaryConnection.channelId));

        Logger.info("PKV2-AUDIO: [ChannelManager] 🔍 白名单检查 - uid: " + uid +
                ", 主频道目标: " + targetUid + ", 副频道目标: " + pkOpponentUid +
                ", playMode: " + playMode + ", 是主频道: " + isMainChannelConnection +
                ", 是副频道: " + isSecondaryChannelConnection);

        // 主频道订阅检查：只允许订阅主频道目标用户
        if (isMainChannelConnection) {
            if (targetUid > 0 && uid != targetUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝主频道订阅非目标用户 - uid: " + uid +
                        ", 目标: " + targetUid + ", source: " + source);
                return false;
            }
            // 主频道不接受PK对手
            if (pkOpponentUid > 0 && uid == pkOpponentUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝主频道订阅PK对手（防止回音） - uid: " + uid +
                        ", source: " + source);
                return false;
            }
        }

        // 副频道订阅检查：只允许订阅副频道目标用户
        if (isSecondaryChannelConnection) {
            if (pkOpponentUid > 0 && uid != pkOpponentUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝副频道订阅非目标用户 - uid: " + uid +
                        ", 目标: " + pkOpponentUid + ", source: " + source);
                return false;
            }
            // 副频道不接受房间主人
            if (targetUid > 0 && uid == targetUid) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🔇 拒绝副频道订阅房间主人（防止回音） - uid: " + uid +
                        ", source: " + source);
                return false;
            }
        }
            
        Logger.info("PKV2-AUDIO: [ChannelManager] 🔊 允许音频恢复Ex - uid: " + uid + 
                ", channel: " + channelConnection.channelId + ", source: " + source);
                
        // 使用RtcEngineEx的muteRemoteAudioStreamEx方法恢复指定Connection的音频
        if (rtcEngineEx != null) {
            rtcEngineEx.muteRemoteAudioStreamEx(uid, false, channelConnection);
        }
        
        return true;
    }

    public void setRoomId(String roomId) {
        // Null is stored as "", so the join callbacks treat it as "not in a room". The sequence
        // fields are not touched.
        String oldRoomId = currentRoomId;
        this.currentRoomId = (roomId == null) ? "" : roomId;
        Logger.info("PKV2-FIX: [ChannelManager] 🏠 房间ID变更: " + oldRoomId + " → " + this.currentRoomId);
    }

    /**
     * 停止本地摄像头预览和推流
     * @return 操作结果状态码
     */
    public int stopLocalPreview() {
        // Returns 3 without an engine, otherwise the stopPreview result, or 1 on an exception. The
        // local canvas is cleared unless the private-chat controller already did it, and that flag
        // is consumed. After a successful stop in PlayerManager mode 8, the view is restored,
        // local streams are unmuted, publishing is restored if joined, and the mode becomes 0.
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
                boolean hasBeenCleared = PrivateChatController.isCanvasCleanupFlagSet();
                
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
                    
                    // Only mode 8 triggers the reset; in any other mode the preview stops and the
                    // private-chat pending state is still cleared.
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
                        
                        // Resets PlayerManager's mode; this class's playMode field is not changed.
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
        // Clears every user-muted UID, so the allowAudioResume gates stop refusing them.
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
        // Binds a null view to uid on secondaryConnection. It needs uid > 0 and a joined secondary
        // channel, and secondaryJoined becomes false only when the engine returns 0.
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
            Logger.info("🔥 调用setupRemoteVideoEx解绑 - UID: " + uid);
            int ret = rtcEngineEx.setupRemoteVideoEx(new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid), secondaryConnection);
            if (ret != 0) {
                Logger.error("❌ 副频道远程视频解绑失败，UID: " + uid + ", 错误: " + ret);
                return;
            }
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
        // Runs in order: leave secondary, leave main, reset flags and channel fields, destroy the
        // engine, clear collections, request GC. Each leave goes through its own repeat guards, so
        // either one may be skipped. mainConnection and currentRoomId keep their values.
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
        // Returns 3 without an engine. The flag is saved before enableLocalAudio, so it changes
        // even when the engine call fails. The state event is sent only on 0, and an exception
        // returns 1.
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
        // Enabling unmutes the local stream, calls enableLocalVideo(true), and calls startPreview
        // only if that returned 0. The returned value is the last step's result. Disabling calls
        // only enableLocalVideo(false) and leaves the preview running. If the enable path throws,
        // enable and preview are retried outside that try.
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
        // The request is cleared before posting, so it runs at most once. If mainHandler is null
        // the request is dropped. After 100 ms it runs only if currentRoomId is still the captured
        // value.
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
                        joinSecondaryChannel(join.channelId, join.token, join.uid, join.role);
                    }
                }, 100L);
            }
        }
    }

    /**
     * Leaves both channels without checking the leave flags or time windows, then
     * resetChannelState nulls every channel field synchronously. forceLeaving stays true until the
     * next joinMainChannel, and any secondary join success arriving meanwhile is left. joinTime
     * and lastSecondaryLeaveTime are not updated.
     */
    public void forceLeaveAllChannels() {
        // 设置强制离开标志
        forceLeaving = true;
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

	/**
	 * 加入副频道（PK模式，允许用户选择上麦角色）
	 */
	public int joinSecondaryChannel(String channelId, String token, int uid, ChannelInfo.ChannelRole role) {
		// Returns 3 when not initialized, 2 for an empty channel id or token, 0 when the join is
		// deferred or duplicates the current channel, and 7 without an Ex engine. Otherwise it
		// returns the joinChannelEx result, or 1 on an exception. Every failure path drops
		// secondaryChannel, secondaryConnection and the "secondary" map entry.
		Logger.log("PKV2-DIAG", "\ud83d\udd25\ud83d\udd25\ud83d\udd25 Native\u6536\u5230joinSecondaryChannel\u8c03\u7528");
		Logger.log("PKV2-DIAG", "  - channelId: " + channelId);
		Logger.log("PKV2-DIAG", "  - uid: " + uid);
		Logger.log("PKV2-DIAG", "  - isInitialized: " + isInitialized());
		Logger.log("PKV2-DIAG", "  - rtcEngine: " + (rtcEngine != null ? "\u5b58\u5728" : "null"));

		if (!isInitialized() || rtcEngine == null) {
			Logger.error("ChannelManager not initialized");
			return 3;
		}

		if (channelId == null || channelId.isEmpty()) {
			Logger.error("\u274c Secondary channel ID is null or empty");
			return 2;
		}

		if (token == null || token.trim().isEmpty()) {
			Logger.error("\u274c Secondary channel token is null or empty");
			return 2;
		}


		Logger.info("\ud83c\udfaf === \u5f00\u59cb\u52a0\u5165\u526f\u9891\u9053\uff08PK\u6a21\u5f0f\uff0cEx\u63a5\u53e3\uff09===");
		Logger.info("\ud83c\udfaf \u526f\u9891\u9053ID: " + channelId);
		Logger.info("\ud83c\udfaf \u526f\u7528\u6237ID: " + uid);
		Logger.info("\ud83c\udfaf \u526fToken: " + "***(" + token.length() + ")");
		Logger.info("\ud83c\udfaf \u89d2\u8272: " + (role != null ? role : "AUDIENCE"));
		Logger.info("\ud83c\udfaf isLeavingSecondaryChannel: " + leavingSecondaryChannel);

		// 检测并强制重置卡死的leavingSecondaryChannel标志
		if (leavingSecondaryChannel) {
			// 标志为true，但secondaryChannel和secondaryConnection都已清空：
			// 强制重置标志并继续加入新频道
			if (this.secondaryChannel == null && this.secondaryConnection == null) {
				Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udd27\ud83d\udd27\ud83d\udd27 \u68c0\u6d4b\u5230isLeavingSecondaryChannel=true\u4f46\u526f\u9891\u9053\u8d44\u6e90\u5df2\u6e05\u7a7a\uff01");
				Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udd27 \u8fd9\u53ef\u80fd\u662f\u56e0\u4e3apending\u56de\u8c03\u88abremoveCallbacksAndMessages\u6e05\u9664\u4e86");
				Logger.info("PKV2-FIX: [ChannelManager] \u2705 \u5f3a\u5236\u91cd\u7f6eisLeavingSecondaryChannel=false\u5e76\u7ee7\u7eed\u52a0\u5165");
				leavingSecondaryChannel = false;
				currentChannelId = null;
				// 继续执行后续加入逻辑，不return
			} else {
				// 标志为true且资源存在，说明确实在离开中：保存待加入频道，1秒后检查是否超时
				Logger.warn("PKV2-FIX: [ChannelManager] \u23f3 \u526f\u9891\u9053\u6b63\u5728\u79bb\u5f00\u4e2d\uff0c\u8bbe\u7f6e\u7b49\u5f85\u56de\u8c03");
				Logger.warn("PKV2-FIX: [ChannelManager] \u23f3 \u7b49\u5f85\u79bb\u5f00\u5b8c\u6210\u540e\u518d\u52a0\u5165\u9891\u9053: " + channelId);
				// A real leave is in progress, so the request waits and 0 is returned before any
				// join. If onSecondaryChannelLeft runs first, runPendingJoin joins 100 ms later.
				// Otherwise, after 1 s with the room unchanged and the flag still set, the flag is
				// forced off and the pending join runs.
				pendingJoin = new ChannelManager.PendingJoin(channelId, token, uid, role);
				String savedRoomId = currentRoomId;
				if (this.mainHandler != null) {
					this.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!savedRoomId.equals(ChannelManager.this.currentRoomId)) {
								Logger.warn("PKV2-FIX: [ChannelManager] \ud83d\udeab \u8d85\u65f6\u4efb\u52a1\u88ab\u53d6\u6d88\uff08\u623f\u95f4\u5df2\u5207\u6362: " + savedRoomId + " \u2192 " + ChannelManager.this.currentRoomId + "\uff09");
								return;
							}
							if (leavingSecondaryChannel) {
								Logger.warn("PKV2-FIX: [ChannelManager] \u26a0\ufe0f \u7b49\u5f85\u79bb\u5f00\u8d85\u65f6(1s)\uff0c\u5f3a\u5236\u91cd\u7f6e\u72b6\u6001");
								leavingSecondaryChannel = false;
								currentChannelId = null;
								runPendingJoin();
							}
						}
					}, 1000);
				}
				return 0;
			}
		}

		try {
			// A matching channel id returns 0 whatever the joined state, so a repeated request
			// while the first join is still connecting does not create a second connection or
			// handler registration.
			if (this.secondaryChannel != null && channelId.equals(this.secondaryChannel.getChannelId())) {
				// 当前副频道已经在处理同一个频道，不执行重复加入操作
				Logger.info("\ud83d\udd0d\ud83d\udd0d\ud83d\udd0d \u526f\u9891\u9053\u91cd\u590d\u52a0\u5165\u68c0\u67e5:");
				Logger.info("  \u5f53\u524dsecondaryChannel: \u5b58\u5728");
				Logger.info("  channelId\u5339\u914d: " + channelId);
				Logger.info("  secondaryChannel.isJoined(): " + this.secondaryChannel.isJoined());
				Logger.info("  secondaryConnection: " + (this.secondaryConnection != null ? "\u5b58\u5728" : "null"));
				Logger.warn("\ud83d\udeab\ud83d\udeab\ud83d\udeab \u8df3\u8fc7\u91cd\u590d\u52a0\u5165\uff1a\u526f\u9891\u9053\u5df2\u5728\u5904\u7406\u9891\u9053 " + channelId);
				Logger.warn("\ud83d\udeab \u907f\u514d\u91cd\u590d\u521b\u5efasecondaryChannel\u548ceventHandler");
				Logger.warn("\ud83d\udeab \u907f\u514dEventHandler\u5730\u5740\u53d8\u5316\u5bfc\u81f4\u56de\u8c03\u5931\u6548");
				return 0;
			}
			
			// 仅在加入新频道时清理旧状态
			if (this.secondaryChannel != null && !channelId.equals(this.secondaryChannel.getChannelId())) {
				Logger.warn("\u26a0\ufe0f \u526f\u9891\u9053\u5df2\u52a0\u5165\u4e0d\u540c\u9891\u9053\uff0c\u5148\u79bb\u5f00: " + this.secondaryChannel.getChannelId() + " -> " + channelId);
				// The old channel is left through leaveSecondaryChannel and its own guards. Its
				// successful path runs onSecondaryChannelLeft, which may replay an older
				// pendingJoin.
				this.leaveSecondaryChannel();
				// 离开后重置状态
				this.secondaryJoined = false;
			}

			// 需要重新加入新频道
			// 确保secondaryJoined标志已重置
			this.secondaryJoined = false;

			// 创建多频道连接
			this.secondaryConnection = new RtcConnection();
			this.secondaryConnection.channelId = channelId;
			this.secondaryConnection.localUid = uid;
			Logger.info("\ud83c\udfaf \u521b\u5efaRtcConnection\u5bf9\u8c61");
			Logger.info("\ud83c\udfaf Connection.channelId: " + this.secondaryConnection.channelId);
			Logger.info("\ud83c\udfaf Connection.localUid: " + this.secondaryConnection.localUid);

			// 创建副频道信息
			this.secondaryChannel = new ChannelInfo(channelId, token, uid, "secondary");
			this.secondaryChannel.setRole(role != null ? role : ChannelInfo.ChannelRole.AUDIENCE);
			this.secondaryChannel.setConnection(this.secondaryConnection);
			
			// 配置频道媒体选项
			ChannelMediaOptions channelMediaOptions = new ChannelMediaOptions();
			
			// 默认不自动订阅任何流
			channelMediaOptions.autoSubscribeAudio = false;
			channelMediaOptions.autoSubscribeVideo = false;

			// A null role was already replaced by AUDIENCE on secondaryChannel, so this checks the
			// effective role. A broadcaster publishes microphone and camera; every other role
			// publishes nothing and uses latency level 1.
			if (this.secondaryChannel.getRole() == ChannelInfo.ChannelRole.BROADCASTER) {
				// 主播角色：双向交互
				channelMediaOptions.clientRoleType = 1;
				channelMediaOptions.publishMicrophoneTrack = true;
				channelMediaOptions.publishCameraTrack = true;
				Logger.info("\ud83c\udfad \u526f\u9891\u9053\u52a0\u5165\u89d2\u8272: BROADCASTER");
			} else {
				// 观众角色：不发布，低延时
				channelMediaOptions.clientRoleType = 2;
				channelMediaOptions.audienceLatencyLevel = 1;
				channelMediaOptions.publishCameraTrack = false;
				channelMediaOptions.publishMicrophoneTrack = false;
				Logger.info("\ud83c\udfad \u526f\u9891\u9053\u52a0\u5165\u89d2\u8272: AUDIENCE - \u6781\u901f\u76f4\u64ad(LOW_LATENCY)");
			}
			
			// 使用RtcEngineEx接口加入副频道
			Logger.info("\ud83c\udfaf \u4f7f\u7528joinChannelEx\u6269\u5c55\u63a5\u53e3");
			Logger.info("\ud83c\udfaf \u81ea\u52a8\u8ba2\u9605\u97f3\u89c6\u9891: true");

			// 先注册到channelMap
			this.channelMap.put("secondary", this.secondaryChannel);

			// 标记为尚未加入
			this.secondaryChannel.setJoined(false);

			// 使用单引擎的joinChannelEx接口
			int result = -1;
			if (this.rtcEngineEx != null) {
				result = this.rtcEngineEx.joinChannelEx(token, this.secondaryConnection, channelMediaOptions, this.rtcEventHandler);
			} else {
				Logger.error("\u274c RtcEngineEx\u4e0d\u53ef\u7528\uff0c\u65e0\u6cd5\u52a0\u5165\u526f\u9891\u9053");
				// 引擎不可用，清空副频道对象
				this.secondaryChannel = null;
				this.secondaryConnection = null;
				this.channelMap.remove("secondary");
				return 7;
			}

			if (result == 0) {
				Logger.info("\u2705 \u526f\u9891\u9053joinChannelEx\u547d\u4ee4\u53d1\u9001\u6210\u529f");
				// 新加入的副频道：之后离开它不是对上一次离开的重复调用
				this.lastSecondaryLeaveTime = 0L;
				Logger.info("\u2705 \u9891\u9053: " + channelId + ", \u89d2\u8272: " + this.secondaryChannel.getRole());
				Logger.info("\u2705 \u4f7f\u7528\u5355\u5f15\u64cejoinChannelEx\u63a5\u53e3");
				Logger.info("\u2705 \u7b49\u5f85onJoinChannelSuccess\u56de\u8c03...");

				// 使用主线程Handler延迟50ms触发副频道远端视频订阅，给SDK时间稳定频道状态
				Logger.info("\ud83d\udd25 \u51c6\u5907\u7acb\u5373setupRemoteVideo\uff0850ms\u540e\uff0c\u786e\u4fddSDK\u72b6\u6001\u7a33\u5b9a\uff09");

				if (this.mainHandler != null) {
					// The PK target is read when the task runs, 50 ms later. No room check happens
					// here, but removeCallbacksAndMessages(null) cancels the task.
					this.mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setupSecondaryRemoteVideoImmediately(channelId, PlayerManager.getInstance().getDstTargetRemoteUid());
						}
					}, 50);

				} else {
					// 后备：如果mainHandler不存在，使用新Handler
					Handler fallbackHandler = new Handler(Looper.getMainLooper());
					fallbackHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setupSecondaryRemoteVideoImmediately(channelId, PlayerManager.getInstance().getDstTargetRemoteUid());
						}
					}, 50);
				}

				return result;
			} else {
				Logger.error("\u274c \u526f\u9891\u9053joinChannelEx\u5931\u8d25");
				Logger.error("\u274c \u9519\u8bef\u7801: " + result + " (" + describeErrorCode(result) + ")");
				Logger.error("\u274c \u9891\u9053: " + channelId);
				Logger.error("\u274c \u8fd9\u901a\u5e38\u8868\u793atoken/\u6743\u9650\u95ee\u9898");
				// 清空副频道对象
				this.secondaryChannel = null;
				this.secondaryConnection = null;
				this.channelMap.remove("secondary");
				return result;
			}

		} catch(Exception e) {
			Logger.exception("\u274c \u4f7f\u7528joinChannelEx\u52a0\u5165\u526f\u9891\u9053\u5f02\u5e38", e);
			Logger.error("\u274c \u9891\u9053: " + channelId + ", UID: " + uid);
			// 清空副频道对象
			this.secondaryChannel = null;
			this.secondaryConnection = null;
			this.channelMap.remove("secondary");
			return 1;
		}
	}

    public int leaveMainChannel() {
        // Returns ERR_OK when skipped: a leave already in progress, or a leave within 500 ms of
        // the last one outside modes 7 and 8. It also returns ERR_OK with no engine. isLeavingMain
        // is set and cleared within this call on every path, so it only turns away concurrent
        // callers.
        Logger.info("\ud83c\udfaf === 尝试离开主频道 ===");
        long currentTime = System.currentTimeMillis();

        // 防重复调用检查
        if (isLeavingMain) {
            Logger.warn("\ud83c\udfaf \u26a0\ufe0f 正在离开主频道中，忽略重复调用");
            return Constants.ERR_OK;
        }

        // 检查是否在私聊场景（私聊场景时豁免防重复保护，确保立即清理）
        PlayerManager pm = PlayerManager.getInstance();
        boolean isPrivateScene = false;
        if (pm != null) {
            int currentState = pm.getPlayMode();
            isPrivateScene = (currentState == 7 || currentState == 8);
        }

        // 时间间隔检查（非私聊场景时生效）
        if (!isPrivateScene && currentTime - joinTime < 500) {
            Logger.warn("\ud83c\udfaf \u26a0\ufe0f 距离上次离开主频道不足500ms，忽略重复调用");
            return Constants.ERR_OK;
        }

        if (isPrivateScene) {
            Logger.info("\ud83c\udfaf 私聊场景豁免防重复保护，允许立即清理");
        }

        isLeavingMain = true;
        // Stamped before the engine check, so even a no-engine call starts a new 500 ms window and
        // a new 300 ms join wait.
        joinTime = currentTime;

        if (rtcEngine == null) {
            Logger.warn("\ud83c\udfaf 主频道离开失败：RTC engine未初始化");
            isLeavingMain = false;
            return Constants.ERR_OK;
        }

        Logger.info("\ud83c\udfaf 主频道状态: " + (mainChannel != null ? "存在" : "null") + ", 已加入: "
            + (mainChannel != null && mainChannel.isJoined()));
        String actualChannelName = (mainChannel != null && mainChannel.getChannelId() != null)
            ? mainChannel.getChannelId() : "";
        
        // 连接序列号保护：检查是否是清理目标的主频道
        if (cleanedSeqNo > 0) {
            Logger.info("\ud83d\udd0d [副频道诊断] 序列号保护检查:");
            Logger.info("\ud83d\udd0d   - 清理目标序列号: " + cleanedSeqNo);
            Logger.info("\ud83d\udd0d   - 当前序列号: " + currentSeq);
            Logger.info("\ud83d\udd0d   - 当前频道ID: " + actualChannelName);
            Logger.info("\ud83d\udd0d   - 当前房间ID: " + currentRoomId);
            Logger.info("\ud83d\udd0d   - 目标频道ID（来自mainChannel）: " + (mainChannel != null ? mainChannel.getChannelId() : "null"));
            
            // 检查是否是新的连接（序列号递增）
            if (currentSeq > cleanedSeqNo) {
                // 序列号大了，可能是新连接或PK导致的序列号递增
                // 需要检查当前频道是否是清理的目标频道
                if (!targetChannelId.isEmpty() && actualChannelName.equals(targetChannelId)) {
                    // 当前频道是清理的目标，必须离开（即使只是序列号递增）
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9 [连接序列号] 当前频道是清理目标，必须离开（可能是PK导致序列号递增）");
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9   - 清理目标频道ID: " + targetChannelId);
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9   - 当前频道ID: " + actualChannelName);
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9   - 清理目标序列号: " + cleanedSeqNo);
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9   - 当前序列号: " + currentSeq);
                    Logger.warn("\ud83c\udfaf \ud83e\uddf9   - 原因：序列号虽然递增（可能是PK），但仍要离开目标频道");
                    // 继续执行离开操作，不提前返回
                } else {
                    // 当前频道不是清理的目标，可能是预加载的新房间频道
                    // 这种情况下，序列号大了就不应该离开（保护新连接）
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f [连接序列号] 检测到新的频道连接，跳过离开操作！");
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f   - 清理目标频道ID: " + targetChannelId);
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f   - 当前频道ID: " + actualChannelName);
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f   - 清理目标序列号: " + cleanedSeqNo);
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f   - 当前序列号: " + currentSeq);
                    Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f   - 原因：新房间已经加入成功（序列号更大），不能断开新连接");
                    // In the skip path the sequence protection is cleared, so the next call leaves
                    // normally. mainChannel is left untouched, so the newer room's channel
                    // survives. The listener is still told "main" so the cleanup flow can finish.
                    isLeavingMain = false;
                    // 清理序列号保护状态
                    cleanedSeqNo = 0;
                    targetChannelId = "";
                    
                    // 虽然跳过了离开操作，仍触发离开回调，让清理流程继续
                    if (listener != null && mainHandler != null) {
                        Logger.warn("\ud83c\udfaf \ud83d\udee1\ufe0f [连接序列号] 跳过离开但仍触发回调，让清理流程继续");
                        mainHandler.post(() -> {
                            if (listener != null) {
                                listener.onChannelLeft("main");
                                Logger.info("\ud83c\udfaf \ud83d\udee1\ufe0f \u2705 已触发主频道离开完成回调（跳过离开场景）");
                            }
                        });
                    }
                    return Constants.ERR_OK;
                }
            } else {
                Logger.info("\ud83c\udfaf [连接序列号] 序列号匹配（目标=" + cleanedSeqNo + "，当前=" + currentSeq + "），继续执行离开操作");
            }
        } else {
            Logger.info("\ud83c\udfaf [连接序列号] 清理目标序列号为0，非cleanupForRoomSwitch调用，继续执行离开操作");
        }

        // Captured before leaveChannel, so the manual callback fires only for a channel that had
        // been joined.
        boolean wasJoined = (mainChannel != null && mainChannel.isJoined());

        try {
            // 离开前清理所有远程视频流
            Logger.info("\ud83e\uddf9 清理主频道所有远程视频流，防止残留视频流渲染");
            cleanupAllRemoteVideos();
            
            // 静音主频道RTC音频，防止快速滑动时声音残留
            Logger.info("PKV2-FIX: \ud83d\udd07 先静音主频道RTC音频（防止快速滑动时声音残留）");
            if (rtcEngine != null) {
                rtcEngine.muteAllRemoteAudioStreams(true);
                Logger.info("PKV2-FIX: \ud83d\udd07 主频道连接已静音");
            }
            
            Logger.info("\ud83c\udfaf 调用rtcEngine.leaveChannel()");
            int result = rtcEngine.leaveChannel();
            if (result == Constants.ERR_OK) {
                Logger.info("\ud83c\udfaf \u2705 成功离开主频道");

                // 主动触发离开完成回调，防止回调丢失
                if (wasJoined && listener != null && mainHandler != null) {
                    Logger.info("\ud83d\udd25 手动触发主频道离开完成回调（防止回调丢失）");
                    // Posted 100 ms later, in addition to any SDK onLeaveChannel, so the listener
                    // can receive "main" twice.
                    mainHandler.postDelayed(() -> {
                        if (listener != null) {
                            listener.onChannelLeft("main");
                        }
                    }, 100);
                }
            } else {
                Logger.warn("\ud83c\udfaf \u274c 离开主频道失败，错误码: " + result
                    + "，但已清理频道信息");
            }

            // 无论如何都清除频道信息
            if (mainChannel != null) {
                mainChannel.setJoined(false);
                channelMap.remove("main");
            }
            mainChannel = null;
            isLeavingMain = false;
            // 释放序列号保护
            cleanedSeqNo = 0;
            targetChannelId = "";
            return result;

        } catch (Exception e) {
            Logger.exception("Exception leaving main channel", e);
            if (mainChannel != null) {
                // 异常时仍清除频道信息
                channelMap.remove("main");
            }
            mainChannel = null;
            isLeavingMain = false;
            // 释放序列号保护
            cleanedSeqNo = 0;
            targetChannelId = "";
            return Constants.ERR_FAILED;
        }
    }

    public int leaveSecondaryChannel() {
        // Returns ERR_OK when skipped by the in-progress flag or the 500 ms window. There is no
        // private-chat exemption here, unlike leaveMainChannel. The flag and timestamp are set
        // before the resource check, so a call with nothing to leave still blocks another call for
        // 500 ms.
        long currentTime = System.currentTimeMillis();

        if (leavingSecondaryChannel) {
            Logger.warn("\ud83c\udfaf \u26a0\ufe0f 正在离开副频道中，忽略重复调用");
            return Constants.ERR_OK;
        }

        // 时间间隔检查
        if (currentTime - lastSecondaryLeaveTime < 500) {
            Logger.warn("\ud83c\udfaf \u26a0\ufe0f 距离上次离开副频道不足500ms，忽略重复调用");
            return Constants.ERR_OK;
        }

        leavingSecondaryChannel = true;
        lastSecondaryLeaveTime = currentTime;
        String actualChannelName = secondaryChannel != null ? secondaryChannel.getChannelId() : "";
        currentChannelId = actualChannelName;  // 记录频道ID

        Logger.info("PKV2-FIX: [ChannelManager] \ud83d\udd12 设置isLeavingSecondaryChannel=true，频道:" + actualChannelName);

        // 检查rtcEngine和secondaryConnection
        if (rtcEngine == null || secondaryChannel == null || secondaryConnection == null) {
            Logger.warn("\ud83c\udfaf === 副频道未加入，跳过离开操作 ===");
            Logger.warn("\ud83c\udfaf rtcEngine: " + (rtcEngine != null ? "\u2705存在" : "\u274c空值"));
            Logger.warn("\ud83c\udfaf secondaryChannel: " + (secondaryChannel != null ? "\u2705存在" : "\u274c空值"));
            Logger.warn("\ud83c\udfaf secondaryConnection: " + (secondaryConnection != null ? "\u2705存在" : "\u274c空值"));
            
            // 即使跳过离开操作，也触发离开回调
            if (listener != null && mainHandler != null) {
                Logger.info("\ud83d\udd25 副频道未加入，直接触发离开完成回调");
                mainHandler.postDelayed(() -> {
                    if (listener != null) {
                        listener.onChannelLeft("secondary");
                    }
                }, 50);
            }
            // 兜底：300ms 后恢复副频道状态
            if (mainHandler != null) {
                mainHandler.postDelayed(() -> onSecondaryChannelLeft(), 300);
            }
            return Constants.ERR_OK;
        }

        boolean wasJoined = (secondaryChannel != null && secondaryChannel.isJoined());
        final String secondaryChannelName = secondaryChannel.getChannelId();
        
        try {
            // 立即静音副频道音频，避免声音残留
            if (rtcEngineEx != null && secondaryConnection != null) {
                Logger.info("\ud83d\udd07 先静音副频道RTC音频（防止声音残留）");
                rtcEngineEx.muteAllRemoteAudioStreamsEx(true, secondaryConnection);
            }
          
            Logger.info("\ud83c\udfaf === 开始离开副频道（Ex接口）===");
            Logger.info("\ud83c\udfaf 频道: " + secondaryChannelName);
            Logger.info("\ud83c\udfaf Connection.channelId: " + secondaryConnection.channelId);
            Logger.info("\ud83c\udfaf Connection.localUid: " + secondaryConnection.localUid);
            Logger.info("\ud83c\udfaf 使用leaveChannelEx扩展接口");

            // 使用leaveChannelEx指定连接对象离开
            if (this.rtcEngineEx != null) {
              int result = this.rtcEngineEx.leaveChannelEx(secondaryConnection);
                
              // The manual "secondary" callback is posted 100 ms after a successful leave, but
              // only if the channel had been marked joined.
              if (result == Constants.ERR_OK) {
                Logger.info("\u2705 成功离开副频道（Ex接口）");

                // 主动触发离开完成回调，防止回调丢失
                if (wasJoined && listener != null && mainHandler != null) {
                    Logger.info("\ud83d\udd25 手动触发副频道离开完成回调（防止回调丢失）");
                    mainHandler.postDelayed(() -> {
                        if (listener != null) {
                            listener.onChannelLeft("secondary");
                        }
                    }, 100);
                }
              } else {
                Logger.error("\u274c 离开副频道失败（Ex接口），错误码: " + result);
                Logger.error("\u274c 但已清理频道信息，避免影响下次加入");
              }
                
              // Cleared whatever the leave returned. onSecondaryChannelLeft then runs
              // synchronously, so the flag is already false when this method returns, and a
              // pending join replays 100 ms later.
              if (secondaryChannel != null) {
                secondaryChannel.setJoined(false);
                channelMap.remove("secondary");
              }
              secondaryChannel = null;
              secondaryConnection = null;
              secondaryJoined = false;  // 重置加入状态
                
              // 【PK v2 状态通知】报告副频道离开状态
              FlutterPlayerPlugin.reportChannelState(isMainChannelJoined(), false);
                
              // 副频道离开后的处理
              onSecondaryChannelLeft();
                
              return result;
            } else {
              // With no Ex engine the flag is reset, but secondaryChannel and secondaryConnection
              // are kept and no listener call is made.
              Logger.error("\u274c RtcEngineEx不可用，无法离开副频道");
              leavingSecondaryChannel = false;
              return Constants.ERR_NOT_INITIALIZED;
            }
        } catch (Exception e) {
            // The exception path runs the completion handler, clearing the flag and replaying
            // pending joins, but leaves the channel fields as they were.
            Logger.exception("\u274c 使用leaveChannelEx离开副频道异常", e);
            Logger.error("\u274c 频道: " + (secondaryChannel != null ? secondaryChannel.getChannelId() : "null"));
            
            // 即使异常也执行副频道离开后的处理
            onSecondaryChannelLeft();
            return Constants.ERR_FAILED;
        }
    }

    public void muteAllRemoteAudioStreams2(boolean muted) {
        // Muting is chosen from this class's playMode. RTC_RTC with both targets known mutes each
        // target on its own channel; RTMP_RTC mutes RTMP audio plus the secondary target; RTC_RTMP
        // mutes the main target plus RTMP audio; everything else mutes all streams on both
        // channels. mutedUids is neither read nor updated here, and the game check is not applied.
        Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudioStreams - muted: " + muted + ", playMode: " + playMode);

        try {
            StreamMode mode = StreamMode.fromCode(playMode);
            PlayerManager playerManager = PlayerManager.getInstance();

            int mainChannelUid = playerManager != null ? playerManager.getTargetRemoteUid() : 0;
            int secondaryChannelUid = playerManager != null ? playerManager.getDstTargetRemoteUid() : 0;

            Logger.info("PKV2-I: [ChannelManager] 目标UID - 主频道: " + mainChannelUid + ", 副频道: " + secondaryChannelUid);

            // Example: in RTC_RTC with main target 1001 and PK target 0 this branch is not taken,
            // and the mute-all branch covers both channels.
            if (mode == StreamMode.RTC_RTC && mainChannelUid > 0 && secondaryChannelUid > 0) {
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTC_RTC模式 - 使用精确的单用户静音/恢复");

                if (rtcEngine != null) {

                    int mainResult = rtcEngine.muteRemoteAudioStream(mainChannelUid, muted);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道主播" + (muted ? "已静音" : "已恢复") + " - UID: " + mainChannelUid + ", 结果: " + mainResult);
                } else {

                    if (rtcEngine != null) {
                        rtcEngine.muteRemoteAudioStream(mainChannelUid, muted);
                        Logger.info("PKV2-I: [ChannelManager] ✅ 主频道主播(fallback)" + (muted ? "已静音" : "已恢复") + " - UID: " + mainChannelUid);
                    }
                }

                if (secondaryConnection != null && rtcEngineEx != null) {
                    int secondaryResult = rtcEngineEx.muteRemoteAudioStreamEx(secondaryChannelUid, muted, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道主播" + (muted ? "已静音" : "已恢复") + " - UID: " + secondaryChannelUid + ", 结果: " + secondaryResult);
                }

            } else if (mode == StreamMode.RTMP_RTC && secondaryChannelUid > 0) {
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTMP_RTC模式 - 副频道使用精确的单用户静音/恢复");

                if (playerManager != null) {
                    playerManager.muteAllRtmpAudio(muted);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTMP音频" + (muted ? "已静音" : "已恢复"));
                }

                if (secondaryConnection != null && rtcEngineEx != null) {
                    int secondaryResult = rtcEngineEx.muteRemoteAudioStreamEx(secondaryChannelUid, muted, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTC主播" + (muted ? "已静音" : "已恢复") + " - UID: " + secondaryChannelUid + ", 结果: " + secondaryResult);
                }

            } else if (mode == StreamMode.RTC_RTMP && mainChannelUid > 0) {
                Logger.info("PKV2-I: [ChannelManager] 🔥 RTC_RTMP模式 - 主频道使用精确的单用户静音/恢复");

                if (rtcEngine != null) {
                    int mainResult = rtcEngine.muteRemoteAudioStream(mainChannelUid, muted);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTC主播" + (muted ? "已静音" : "已恢复") + " - UID: " + mainChannelUid + ", 结果: " + mainResult);
                }

                if (playerManager != null) {
                    playerManager.muteAllRtmpAudio(muted);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTMP音频" + (muted ? "已静音" : "已恢复"));
                }

            } else {
                Logger.info("PKV2-I: [ChannelManager] 非PK模式或UID未知，使用muteAll");

                if (rtcEngine != null) {
                    rtcEngine.muteAllRemoteAudioStreams(muted);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 主频道RTC音频" + (muted ? "已静音" : "已恢复"));
                }

                if (rtcEngineEx != null && secondaryConnection != null) {
                    int secondaryResult = rtcEngineEx.muteAllRemoteAudioStreamsEx(muted, secondaryConnection);
                    Logger.info("PKV2-I: [ChannelManager] ✅ 副频道RTC音频" + (muted ? "已静音" : "已恢复") + ", 结果: " + secondaryResult);
                }
            }

            Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudioStreams完成 - " + (muted ? "全部静音" : "全部恢复"));
        } catch (Exception e) {
            Logger.exception("PKV2-E: [ChannelManager] muteAllRemoteAudioStreams异常: " + e.getMessage(), e);
        }
    }

    public int muteRemoteAudioStream2(int uid, boolean muted) {
        // Returns 3 without an engine. An unmute while in a game returns 0 with no change at all,
        // including to mutedUids. After the mode switch, mutedUids records the request whatever
        // the engine result, so a failed mute still blocks later audio resumes. An exception
        // returns 1 without touching the set.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [ChannelManager] RtcEngine not initialized, cannot mute remote audio");
            return 3;
        }

        try {
            Logger.info("PKV2-I: [ChannelManager] 静音远程用户音频 - UID: " + uid + ", Muted: " + muted + ", PlayMode: " +
                    this.playMode);

            // Unmute requests are ignored while a game is running
            if (!muted && PlayerManager.getInstance().isInGame()) {
                Logger.info("PKV2-AUDIO: [ChannelManager] 🎮🔇 拒绝取消静音请求(游戏中) - UID: " + uid +
                        ", 来源: muteRemoteAudioStream(Flutter调用)");
                return 0;
            }

            StreamMode mode = StreamMode.fromCode(this.playMode);
            int result;

            switch (mode) {
                case PRIVATE_CHAT:
                case SINGLE_RTC:
                    result = rtcEngine.muteRemoteAudioStream(uid, muted);
                    break;

                case RTC_RTC:
                    PlayerManager playerManagerRTC = PlayerManager.getInstance();
                    int mainChannelUid2 = playerManagerRTC != null ? playerManagerRTC.getTargetRemoteUid() : 0;
                    int secondaryChannelUid2 = playerManagerRTC != null ? playerManagerRTC.getDstTargetRemoteUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式音频控制 - uid: " + uid + ", 主频道目标: " + mainChannelUid2 +
                            ", 副频道目标: " + secondaryChannelUid2);

                    // In RTC_RTC the uid picks the channel: the main target uses the main engine,
                    // and the PK target uses the secondary connection, returning 3 when that
                    // connection is missing.
                    if (uid == mainChannelUid2) {

                        if (rtcEngine != null) {
                            result = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 主频道主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + result);
                        } else {

                            if (rtcEngine != null) {
                                result = rtcEngine.muteRemoteAudioStream(uid, muted);
                                Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 主频道主播音频(fallback)，UID: " + uid + ", muted: " + muted + ", 结果: " + result);
                            } else {
                                result = 0;
                            }
                        }
                    } else if (uid == secondaryChannelUid2) {

                        if (secondaryConnection != null && rtcEngineEx != null) {
                            result = rtcEngineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 副频道主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + result);
                        } else {
                            Logger.warn("PKV2-W: [ChannelManager] RTC_RTC模式 - 副频道连接未初始化，无法操作");
                            result = 3;
                        }
                    } else {

                        // A uid matching neither target is applied to both channels. The returned
                        // value comes from the secondary call, or 0 without a connection; the main
                        // result is only logged.
                        Logger.warn("PKV2-W: [ChannelManager] RTC_RTC模式 - UID " + uid + " 不匹配任何目标，在两个频道都操作");

                        if (secondaryConnection != null && rtcEngineEx != null) {
                            result = rtcEngineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                        } else {
                            result = 0;
                        }

                        if (rtcEngine != null) {
                            int mainResult = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式 - 未知UID主频道操作，结果: " + mainResult);
                        }
                    }
                    break;

                case RTMP_RTMP:
                    Logger.info("PKV2-I: [ChannelManager] RTMP_RTMP模式 - 根据UID静音对应RTMP，UID: " + uid);
                    PlayerManager.getInstance().muteRtmpAudioForUid(muted, uid);
                    result = 0;
                    break;

                case SINGLE_RTMP:

                    Logger.info("PKV2-I: [ChannelManager] SINGLE_RTMP模式 - 由播放器层处理");
                    PlayerManager.getInstance().muteAllRtmpAudio(muted);
                    result = 0;
                    break;

                case RTC_RTMP:
                    PlayerManager playerManager2 = PlayerManager.getInstance();
                    int mainChannelUid = playerManager2 != null ? playerManager2.getTargetRemoteUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式音频控制 - uid: " + uid + ", 主频道(RTC)目标: " + mainChannelUid +
                            ", muted: " + muted);

                    // A main target of 0 never matches, so in RTC_RTMP every uid, including 0,
                    // goes to the RTMP player.
                    if (uid == mainChannelUid && mainChannelUid != 0) {

                        if (rtcEngine != null) {
                            result = rtcEngine.muteRemoteAudioStream(uid, muted);
                            Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式 - 主频道RTC主播音频，UID: " + uid + ", muted: " +
                                    muted + ", 结果: " + result);
                        } else {
                            result = 0;
                        }
                    } else {

                        Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式 - 副频道RTMP主播音频，UID: " + uid + ", muted:" +
                                " " + muted);
                        if (playerManager2 != null) {
                            playerManager2.muteRtmpAudioForUid(muted, uid);
                        }
                        result = 0;
                    }
                    break;

                case RTMP_RTC:
                    PlayerManager playerManager3 = PlayerManager.getInstance();
                    int mainChannelUid3 = playerManager3 != null ? playerManager3.getTargetRemoteUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式音频控制 - uid: " + uid + ", 主频道(RTMP)目标: " + mainChannelUid3 +
                            ", muted: " + muted);

                    // In RTMP_RTC the main target goes to the RTMP player. Any other uid goes to
                    // the secondary connection, falling back to the main engine when the
                    // connection is missing.
                    if (uid == mainChannelUid3 && mainChannelUid3 != 0) {

                        Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式 - 主频道RTMP主播音频，UID: " +
                                uid + ", muted: " + muted);
                        if (playerManager3 != null) {
                            playerManager3.muteRtmpAudioForUid(muted, uid);
                        }
                        result = 0;
                    } else {

                        if (secondaryConnection != null && rtcEngineEx != null) {
                            result = rtcEngineEx.muteRemoteAudioStreamEx(uid, muted, secondaryConnection);
                            Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式 - 副频道RTC主播音频，UID: " + uid + ", muted: " + muted + ", 结果: " + result);
                        } else {

                            if (rtcEngine != null) {
                                result = rtcEngine.muteRemoteAudioStream(uid, muted);
                                Logger.warn("PKV2-W: [ChannelManager] RTMP_RTC模式 - 副频道连接未初始化，使用普通接口");
                            } else {
                                result = 0;
                            }
                        }
                    }
                    break;

                default:
                    Logger.warn("PKV2-W: [ChannelManager] 未知播放模式: " + mode);
                    // An unknown mode returns 1, but the request is still recorded in mutedUids
                    // below.
                    result = 1;
                    break;
            }

            if (muted) {
                mutedUids.add(uid);
                Logger.info("PKV2-I: [ChannelManager] 🔇 添加到禁言列表（无论RTC结果）- UID: " + uid + ", 当前禁言列表: " + mutedUids);
            } else {
                mutedUids.remove(uid);
                Logger.info("PKV2-I: [ChannelManager] 🔊 从禁言列表移除（无论RTC结果）- UID: " + uid + ", 当前禁言列表: " + mutedUids);
            }

            if (result == 0) {
                Logger.info("PKV2-I: [ChannelManager] ✅ 音频静音RTC操作成功 - UID: " + uid + ", Muted: " + muted);
            } else {
                Logger.warn("PKV2-W: [ChannelManager] ⚠️ 音频静音RTC操作失败: " + result + ", 但禁言状态已记录");
            }
            return result;
        } catch (Exception e) {
            Logger.error("PKV2-E: [ChannelManager] 远程音频静音设置异常: " + e.getMessage());
            return 1;
        }
    }

    public final void notifyPreviewAudioState(boolean enabled) {
        // Sends "onPreviewAudioStateChanged" with isEnabled, mode "preview" and a timestamp. It
        // does nothing when eventDispatcher is null, and exceptions are logged only.
        try {
            if (eventDispatcher != null) {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("isEnabled", enabled);
                eventData.put("mode", "preview");
                eventData.put("timestamp", System.currentTimeMillis());

                eventDispatcher.dispatchEvent("onPreviewAudioStateChanged", eventData);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览音频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览音频状态事件失败: " + e.getMessage());
        }
    }

    public final void notifyPreviewVideoState(boolean enabled) {
        // Same payload shape as the audio helper, sent under "onPreviewVideoStateChanged".
        try {
            if (eventDispatcher != null) {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("isEnabled", enabled);
                eventData.put("mode", "preview");
                eventData.put("timestamp", System.currentTimeMillis());

                eventDispatcher.dispatchEvent("onPreviewVideoStateChanged", eventData);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览视频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览视频状态事件失败: " + e.getMessage());
        }
    }

    public final void onSecondaryChannelLeft() {
        // Completes a secondary leave: clears the leaving flag and currentChannelId, clears
        // PlayerManager's joining flag, then hands any queued join to runPendingJoin. It is called
        // synchronously from leaveSecondaryChannel and, on the no-resource path, 300 ms later.
        Logger.info("PKV2-FIX: [ChannelManager] 🔓 副频道离开完成，清除isLeavingSecondaryChannel标志");
        leavingSecondaryChannel = false;
        currentChannelId = null;

        PlayerManager playerManager = PlayerManager.getInstance();
        if (playerManager != null) {
            playerManager.resetJoiningSecondaryChannel();
            Logger.info("🔓 副频道离开完成，同时重置isJoiningSecondaryChannel标志");
        }

        runPendingJoin();

    }

    // 初始化RTC引擎
    public int initialize(Context context, String appId) {
        // Returns 4 when tryInitialize() refuses, 1 when engine setup throws, and 0 otherwise. The
        // engine is created with engineEventHandler, so main-channel events arrive there, while
        // secondary events reach the handler given to joinChannelEx. Context and appId are stored
        // before creation is attempted.
        if (!tryInitialize()) {
            return 4;
        }
        this.context = context;
        this.appId = appId;
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = context;
            config.mAppId = appId;
            config.mEventHandler = engineEventHandler;
            RtcEngineConfig.LogConfig logConfig = new RtcEngineConfig.LogConfig();
            logConfig.level = 4;
            config.mLogConfig = logConfig;
            RtcEngine engine = RtcEngine.create(config);
            rtcEngine = engine;
            if (engine instanceof RtcEngineEx) {
                rtcEngineEx = (RtcEngineEx) engine;
                Logger.info("🎯 成功获取RtcEngineEx扩展引擎");
            } else {
                Logger.warn("⚠️ 当前引擎不支持Ex扩展功能");
            }
            rtcEngine.setChannelProfile(1);
            Logger.info("📺 Channel profile set to LIVE_BROADCASTING");
            rtcEngine.enableVideo();
            Logger.info("🎬 Video module enabled for audience to receive remote video");
            rtcEngine.enableAudio();
            Logger.info("🎧 Audio module enabled for audience to receive remote audio");
            Logger.info("ChannelManager initialized with appId: " + appId);
            return 0;
        } catch (Exception e) {
            Logger.error("Failed to initialize RtcEngine", e);
            return 1;
        }
    }

    // 加入主频道
    public int joinMainChannel(String token, String channelName, int uid, ChannelInfo.ChannelRole role) {
        // Returns 3 when not initialized, 2 for an empty channel name, 1 on an exception, and
        // otherwise the joinChannel result; the token is not checked. It may block the calling
        // thread: a 300 ms settle after the last leave, 500 ms after a private chat ended, up to
        // 300 ms for the connection to disconnect, and about 210 ms after leaving a different
        // channel.
        if (!isInitialized() || rtcEngine == null) {
            Logger.error("ChannelManager not initialized");
            return 3;
        }

        if (channelName == null || channelName.isEmpty()) {
            Logger.error("Invalid channel parameters");
            return 2;
        }

        try {
            // PKV2 频道冲突检测 - 立即处理，不等待
            String secondaryChannelId = getSecondaryChannelId();
            // This local is the channel-joined state from isSecondaryChannelJoined, not the
            // view-binding field of the same name.
            boolean secondaryJoined = isSecondaryChannelJoined();

            // 检查1：新主频道是否与当前副频道相同
            if (secondaryChannelId != null && secondaryChannelId.equals(channelName)) {
                // 检查2：副频道是否已加入/离开中
                if (secondaryJoined || leavingSecondaryChannel) {
                    Logger.warn("PKV2-W: [ChannelManager] ⚠️ 检测到频道冲突！新主频道(" + channelName + ")与当前副频道相同");
                    Logger.warn("PKV2-W: [ChannelManager]   - 副频道已加入: " + secondaryJoined);
                    Logger.warn("PKV2-W: [ChannelManager]   - 副频道正在离开: " + leavingSecondaryChannel);

                    // 立即强制重置副频道状态（不延迟）
                    Logger.info("PKV2-FIX: [ChannelManager] 🔄 频道冲突：立即强制重置副频道状态（不等待）");
                    
                    // 取消所有待处理的副频道操作
                    if (mainHandler != null) {
                        // Resolving the conflict cancels every pending mainHandler task, not only
                        // the secondary ones, including posted listener calls and delayed view
                        // bindings.
                        mainHandler.removeCallbacksAndMessages(null);
                    }
                    pendingJoin = null;
                    
                    // 同步调用leaveChannelEx清理副频道连接
                    if (secondaryConnection != null && rtcEngineEx != null) {
                        Logger.info("PKV2-FIX: [ChannelManager] 🔥 同步调用leaveChannelEx清理副频道");
                        try {
                            rtcEngineEx.leaveChannelEx(secondaryConnection);
                        } catch (Exception e) {
                            Logger.warn("PKV2-FIX: [ChannelManager] leaveChannelEx异常: " + e.getMessage());
                        }
                    }
                    
                    // 立即重置所有副频道相关状态
                    secondaryConnection = null;
                    if (secondaryChannel != null) {
                        secondaryChannel.setJoined(false);
                        secondaryChannel = null;
                    }
                    leavingSecondaryChannel = false;
                    currentChannelId = null;
                    channelMap.remove("secondary");
                    
                    Logger.info("PKV2-FIX: [ChannelManager] ✅ 副频道状态已强制重置，继续加入主频道");
                }
            }

            long now = System.currentTimeMillis();
            long timeSinceLeave = now - joinTime;

            // 距离上次离开主频道不足300ms时，等待SDK完成清理
            if (joinTime > 0 && timeSinceLeave < 300) {
                // Both waits are computed from the same now, taken before the first sleep.
                // Example: 120 ms since the leave and 320 ms since the private chat ended give 180
                // ms plus 180 ms, 360 ms in total.
                long waitTime = 300 - timeSinceLeave;
                Logger.warn("🔥🔥🔥 距离上次leaveMainChannel仅" + timeSinceLeave + "ms，需等待" + waitTime + "ms让SDK完成清理");

                try {
                    // 直接休眠等待
                    Thread.sleep(waitTime);
                    Logger.info("🔥🔥🔥 等待完成，继续加入频道");
                } catch (InterruptedException e) {
                    Logger.warn("等待被中断: " + e.getMessage());
                }
            }

            // 私聊刚结束不足500ms时，等待SDK和UI完全清理
            long privateChatEndTime = PrivateChatController.getFrameTimestamp();
            if (privateChatEndTime > 0) {
                long timeSincePrivateChat = now - privateChatEndTime;
                if (timeSincePrivateChat < 500) {
                    long privateChatWait = 500 - timeSincePrivateChat;
                    Logger.warn("🔥🔥🔥 私聊刚结束" + timeSincePrivateChat + "ms，需等待" + privateChatWait
                            + "ms让SDK和UI完全清理");
                    try {
                        Thread.sleep(privateChatWait);
                        Logger.info("🔥🔥🔥 私聊清理等待完成，继续加入频道");
                    } catch (InterruptedException e) {
                        Logger.warn("等待被中断: " + e.getMessage());
                    }
                }
            }

            // 旧连接未断开（状态不是DISCONNECTED）时，最多等待300ms
            int connectionState = rtcEngine.getConnectionState();
            if (connectionState != Constants.CONNECTION_STATE_DISCONNECTED) {
                Logger.warn("🔥🔥🔥 检测到旧连接未完全断开，当前状态: " + connectionState);
                Logger.warn("🔥🔥🔥 等待连接断开（最多300ms）...");
                int waited = 0;
                // Polls every 30 ms, up to ten sleeps or 300 ms, then joins regardless of the
                // state reached. An interrupt ends the wait early.
                while (waited < 300) {
                    connectionState = rtcEngine.getConnectionState();
                    if (connectionState == Constants.CONNECTION_STATE_DISCONNECTED) {
                        Logger.info("🔥🔥🔥 ✅ 连接已断开，等待了 " + waited + "ms");
                        break;
                    }
                    try {
                        Thread.sleep(30);
                        waited += 30;
                    } catch (InterruptedException e) {
                        Logger.warn("等待被中断: " + e.getMessage());
                        break;
                    }
                }
                if (connectionState != Constants.CONNECTION_STATE_DISCONNECTED) {
                    Logger.warn("🔥🔥🔥 ⚠️ 等待超时(300ms)，连接状态仍为: " + connectionState + "，强制继续加入");
                }
            }

            // 第1层防护：检查标志位
            if (isLeavingMain) {
                Logger.warn("🔥🔥🔥 isLeavingMainChannel标志仍为true，强制重置");
                isLeavingMain = false;
            }

            // 第2层防护：检查当前频道状态
            if (mainChannel != null && mainChannel.isJoined()) {
                String currentChannel = mainChannel.getChannelId();
                if (channelName.equals(currentChannel)) {
                    // 已在目标频道，直接返回成功
                    Logger.info("PKV2-FIX: [ChannelManager] ✅ 已在目标频道，无需重新加入");
                    Logger.info("PKV2-FIX: [ChannelManager]   - 当前频道ID: " + currentChannel);
                    Logger.info("PKV2-FIX: [ChannelManager]   - 目标频道ID: " + channelName);
                    Logger.info("PKV2-FIX: [ChannelManager]   - 已加入状态: true");
                    Logger.info("PKV2-FIX: [ChannelManager] 🛡️ 保护已成功的mainChannel对象，避免无条件创建新对象导致状态覆盖");
                    return 0;
                } else {
                    // 已在其他频道，先leave再join
                    Logger.warn("⚠️ 主频道已加入但频道ID不同（当前:" + currentChannel + " 目标:" + channelName + "），先离开再加入");
                    leaveMainChannel();
                    // leave后等待连接断开
                    int attempts = 0;
                    while (attempts < 200) {
                        int connState = rtcEngine.getConnectionState();
                        if (connState == Constants.CONNECTION_STATE_DISCONNECTED) {
                            break;
                        }
                        try {
                            Thread.sleep(30);
                            attempts += 30;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    Logger.info("🔥🔥🔥 leaveMainChannel后等待了 " + attempts + "ms");
                }
            }

            // 重置标志
            mainJoined = false;
            // Reset before the new join, so a view bound for the previous channel no longer counts
            // as ready.
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（joinMainChannel开始）");
            Logger.warn("🚨   - channelId: " + channelName);

            // 创建ChannelInfo对象 - 标识主频道
            mainChannel = new ChannelInfo(channelName, token, uid, "main");
            mainChannel.setRole(role != null ? role : ChannelInfo.ChannelRole.AUDIENCE);

            // 创建并赋值 mainConnection
            mainConnection = new RtcConnection();
            mainConnection.channelId = channelName;
            mainConnection.localUid = uid;
            Logger.info("🔥 创建mainConnection对象 - channelId: " + channelName + ", uid: " + uid);

            Logger.info("🎭 Setting main channel role: " + mainChannel.getRole());

            // 判断是否为私聊场景，需要启用自动订阅
            PlayerManager pm = PlayerManager.getInstance();
            int callType = (pm != null) ? pm.getPlayMode() : 0;
            boolean isPrivateChat = (callType == 7 || callType == 8);

            ChannelMediaOptions options = new ChannelMediaOptions();
            // Modes 7 and 8 from PlayerManager auto-subscribe both streams. Every other mode
            // subscribes only through setupRemoteVideo and allowAudioResume.
            if (isPrivateChat) {
                // 私聊场景：启用自动订阅
                options.autoSubscribeAudio = true;
                options.autoSubscribeVideo = true;
                Logger.info("PKV2-FIX: [ChannelManager] 🎯 私聊模式，启用自动订阅");
            } else {
                // 直播/PK场景：禁用自动订阅
                options.autoSubscribeAudio = false;
                options.autoSubscribeVideo = false;
                Logger.info("PKV2-FIX: [ChannelManager] 🎯 直播/PK模式，禁用自动订阅（性能优化）");
            }

            // 检测后台状态，后台时不发布视频
            boolean isInBackground = FlutterPlayerPlugin.isInBackground();

            // Checks the role parameter; a null role joins as audience, matching the AUDIENCE
            // stored on mainChannel. A broadcaster in the background publishes the microphone
            // only.
            if (role == ChannelInfo.ChannelRole.BROADCASTER) {
                // 设置角色为主播（发布音视频）
                options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;

                // 检查应用是否在后台，如果是则禁止发送视频
                if (isInBackground) {
                    options.publishMicrophoneTrack = true;
                    options.publishCameraTrack = false;
                    Logger.info("🎭 Joining as BROADCASTER（私聊/打电话）🛡️ 应用在后台，不发布视频");
                } else {
                    options.publishMicrophoneTrack = true;
                    options.publishCameraTrack = true;
                    Logger.info("🎭 Joining as BROADCASTER（私聊/打电话）");
                }
            } else {
                // 设置角色为观众（只拉流）
                options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
                // 观众不发布音视频
                options.publishMicrophoneTrack = false;
                options.publishCameraTrack = false;

                // 观众端低延时模式
                options.audienceLatencyLevel = Constants.AUDIENCE_LATENCY_LEVEL_LOW_LATENCY;
                Logger.info("🎭 Joining as AUDIENCE - 极速直播(LOW_LATENCY)");
            }

            Logger.info("🎬 ChannelMediaOptions configured - autoSubscribeVideo: " + options.autoSubscribeVideo);

            // 设置currentRoomId为主频道ID
            currentRoomId = channelName;
            forceLeaving = false;  // 重置强制离开标志
            Logger.info("🏠 [房间ID] 设置 currentRoomId: " + channelName + ", isForceLeaving=false");
            
            // Raised before the join call, so a clearConnectionRecords snapshot taken earlier now
            // marks an older room.
            currentSeq++;
            Logger.info("🎯 [连接序列号] 递增主频道序列号: " + currentSeq + "，频道: " + channelName);
            
            int result = rtcEngine.joinChannel(token, channelName, uid, options);

            // 处理-17错误：频道加入被拒绝，稍后重试一次
            if (result == -17) {
                Logger.warn("⚠️ 频道加入被拒绝(-17)，尝试重试...");

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}

                Logger.warn("⚠️ 重试前连接状态: " + rtcEngine.getConnectionState());

                result = rtcEngine.joinChannel(token, channelName, uid, options);

                Logger.warn("⚠️ 重试结果: " + result);
            }

            // Success only registers the entry; joined stays false until onJoinChannelSuccess.
            // Failure nulls mainChannel but keeps mainConnection and currentRoomId.
            if (result == 0) {
                channelMap.put("main", mainChannel);
                Logger.info("Joining main channel: " + channelName + " as " + mainChannel.getRole());
            } else if (result == -17) {
                // 特殊处理-17错误（频道加入被拒绝）
                Logger.error("⚠️ 频道加入被拒绝(-17)：ERR_JOIN_CHANNEL_REJECTED（重试后仍失败）");
                Logger.error("⚠️ 原因可能：旧连接未完全断开、token过期、或频道参数错误");
                Logger.error("⚠️ 当前连接状态: " + rtcEngine.getConnectionState());
                mainChannel = null;
            } else if (result != 0) {
                Logger.error("Failed to join main channel, error: " + result);
                mainChannel = null;
            }

            return result;
        } catch (Exception e) {
            Logger.error("Exception joining main channel", e);
            mainChannel = null;
            return 1;
        }
    }


    // 获取主频道信息
    public ChannelInfo getMainChannel() {
        return mainChannel;
    }

    // 检查主频道是否已加入
    public boolean isMainChannelJoined() {
        // True only after the join callback; a join that has been sent but not confirmed reads
        // false.
        return mainChannel != null && mainChannel.isJoined();
    }

    // 重置频道状态（用于紧急恢复）
    public void resetChannelState() {
        // Clears only local state: no engine call is made, and forceLeaving, currentRoomId, the
        // sequence fields, listener and mutedUids are kept.
        Logger.warn("PKV2-FIX: [ChannelManager] 🔧 强制重置频道状态");
        
        mainChannel = null;
        mainConnection = null;
        secondaryChannel = null;
        secondaryConnection = null;
        secondaryJoined = false;
        mainJoined = false;
        Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] mainVideoSetupSuccess = false（reset/cleanupForRoomSwitch）");

        // 重置状态标志
        isLeavingMain = false;
        leavingSecondaryChannel = false; // 重置副频道离开标志

        // 清理频道映射
        channelMap.clear();
        
        // 清理挂起状态
        pendingJoin = null;

        Logger.info("PKV2-FIX: [ChannelManager] ✅ 频道状态已重置");
    }

    // 检查副频道是否已加入
    public boolean isSecondaryChannelJoined() {
        // Same rule as the main check: the entry must exist and the join callback must have marked
        // it.
        return secondaryChannel != null && secondaryChannel.isJoined();
    }

    // 获取副频道ID
    public String getSecondaryChannelId() {
        // Null, not "", when there is no secondary channel; joinMainChannel's conflict check
        // relies on that.
        return secondaryChannel != null ? secondaryChannel.getChannelId() : null;
    }



    // 获取RTC引擎实例
    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    // 获取主频道ID
    public String getMainChannelId() {
        // Null when no main channel exists, unlike the callbacks, which substitute "".
        return mainChannel != null ? mainChannel.getChannelId() : null;
    }

    // 获取当前房间ID（用于tid等场景），无法解析时返回0
    public int getCurrentRoomIdAsInt() {
        try {
            // Example: "8801" gives 8801. "", "abc" and values beyond int range give 0.
            return (currentRoomId != null && !currentRoomId.isEmpty()) ? Integer.parseInt(currentRoomId) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 检查视频状态
    public boolean isVideoEnabled() {
        // Returns the preview video flag; the main join callback uses it to decide publishing in
        // mode 7.
        return previewVideoEnabled;
    }

    // 检查音频状态
    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    // ======================================================================================
    // ★ 辅助函数区
    // ======================================================================================

    public final String describeErrorCode(int error) {
        // Turns engine codes into log text for the secondary join and token paths; unlisted codes
        // give "UNKNOWN_ERROR".
        switch (error) {
            case -2: return "INVALID_ARGUMENT";
            case -3: return "NOT_READY";
            case -4: return "NOT_SUPPORTED";
            case -5: return "REFUSED";
            case -6: return "BUFFER_TOO_SMALL";
            case -7: return "NOT_INITIALIZED";
            case -109: return "TOKEN_EXPIRED";
            case -110: return "INVALID_TOKEN";
            case -111: return "CONNECTION_INTERRUPTED";
            case -112: return "CONNECTION_LOST";
            case -113: return "NOT_IN_CHANNEL";
            case -114: return "SIZE_TOO_LARGE";
            case -115: return "BITRATE_LIMIT";
            case -116: return "TOO_MANY_DATA_STREAMS";
            case -17: return "JOIN_CHANNEL_REJECTED (token/permission issue)";
            case -101: return "INVALID_APP_ID";
            case -102: return "INVALID_CHANNEL_NAME";
            default:
                return "UNKNOWN_ERROR";
        }
    }

    /**
     * Used only to label the state in the remote audio state log.
     */
    public final String describeVideoStateCode(int state) {
        switch (state) {
            case 0: return "STOPPED(0)";
            case 1: return "STARTING(1)";
            case 2: return "DECODING(2)";
            case 3: return "FROZEN(3)";
            case 4: return "FAILED(4)";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Labels reasons 0–7 for the remote audio log; other values print as UNKNOWN with the number.
     */
    public final String describeLocalReason(int reason) {
        switch (reason) {
            case 0: return "INTERNAL(0)";
            case 1: return "NETWORK_CONGESTION(1)";
            case 2: return "NETWORK_RECOVERY(2)";
            case 3: return "LOCAL_MUTED(3)";
            case 4: return "LOCAL_UNMUTED(4)";
            case 5: return "REMOTE_MUTED(5)";
            case 6: return "REMOTE_UNMUTED(6)";
            case 7: return "REMOTE_OFFLINE(7)";
            default: return "UNKNOWN(" + reason + ")";
        }
    }

    /**
     * The case labels are the SDK's compile-time constants, so the text follows those values.
     */
    public final String describeRemoteVideoState(int state) {
        switch (state) {
            case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STOPPED: return "STOPPED(0)";
            case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_STARTING: return "STARTING(1)";
            case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_DECODING: return "DECODING(2)";
            case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_FROZEN: return "FROZEN(3)";
            case io.agora.rtc2.Constants.REMOTE_VIDEO_STATE_FAILED: return "FAILED(4)";
            default: return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Labels reasons 0–9 for both remote video state logs; anything else prints as UNKNOWN with
     * the number.
     */
    public final String describeChannelReason(int reason) {
        switch (reason) {
            case 0: return "INTERNAL(0)";
            case 1: return "NETWORK_CONGESTION(1)";
            case 2: return "NETWORK_RECOVERY(2)";
            case 3: return "LOCAL_MUTED(3)";
            case 4: return "LOCAL_UNMUTED(4)";
            case 5: return "REMOTE_MUTED(5)";
            case 6: return "REMOTE_UNMUTED(6)";
            case 7: return "REMOTE_OFFLINE(7)";
            case 8: return "AUDIO_FALLBACK(8)";
            case 9: return "AUDIO_FALLBACK_RECOVERY(9)";
            default: return "UNKNOWN(" + reason + ")";
        }
    }

    /**
     * 清理所有远程视频流（直播场景使用频道ID，私聊场景使用对方用户UID）
     */
    public final void cleanupAllRemoteVideos() {
        // Unbinds remote views by binding null canvases. In PlayerManager modes 7 and 8 only the
        // target uid is cleared. Otherwise it clears the numeric main channel id as a uid, the
        // numeric secondary channel id through the Ex call, and the target uid. Non-numeric ids
        // are skipped, and results are only logged.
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
                    int mainChannelUid = Integer.parseInt(mainChannel.getChannelId());
                    Logger.info("🧹 清理直播主频道远程视频流 - UID(主播ID): " + mainChannelUid);
                    VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, mainChannelUid);
                    int clearResult = rtcEngine.setupRemoteVideo(clearCanvas);
                    Logger.info("🧹 主频道远程视频流清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 主频道ID不是数字，跳过清理: " + mainChannel.getChannelId());
                }
            }
            
            // 2. 清理副频道（PK频道）的远程视频流
            if (secondaryChannel != null && rtcEngineEx != null && secondaryConnection != null) {
                try {
                    int secondaryChannelUid = Integer.parseInt(secondaryChannel.getChannelId());
                    Logger.info("🧹 清理PK副频道远程视频流 - UID(对方主播ID): " + secondaryChannelUid);
                    VideoCanvas clearCanvas = new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, secondaryChannelUid);
                    int clearResult = rtcEngineEx.setupRemoteVideoEx(clearCanvas, secondaryConnection);
                    Logger.info("🧹 副频道远程视频流清理结果: " + clearResult + (clearResult == 0 ? " ✅成功" : " ⚠️失败"));
                } catch (NumberFormatException e) {
                    Logger.warn("🧹 副频道ID不是数字，跳过清理: " + secondaryChannel.getChannelId());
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
        // Returns 3 without an engine. It resets the controller's canvas flag, records the
        // background state, then forces foreground before anything else, and that is not undone on
        // any return. In PlayerManager mode 7 it returns 0 without starting a preview, resuming
        // publishing only if the app had been in the background. Otherwise it returns the first
        // non-zero step result.
        if (rtcEngine == null) {
            Logger.error("PKV2-E: [Preview] RtcEngine not initialized, cannot start preview");
            return 3;
        }

        PrivateChatController.resetCanvasCleanupFlag();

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
        // Order matters: the sequence snapshot is taken first, so leaveMainChannel treats the
        // current channel as the one to clean. Pending tasks are cancelled next; the listener
        // calls posted by the two leaves survive, but they read the listener after it is nulled
        // below and do nothing. Both leaves go through their repeat guards.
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
        
        // Only the secondary connection is dropped; mainConnection keeps its last value.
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
            int currentPlayMode = pm.getPlayMode();
            int pmPlayMode = pm.getPlayMode();
            // clearTargetUids runs only when PlayerManager's mode is neither 7 nor 8, so a private
            // chat keeps its target uid across the switch.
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
            // Uses getOrCreate with the plugin's shared context, so the slots are cleared even if
            // no manager existed yet; exceptions are logged only.
            VideoViewManager slotManager = VideoViewManager.getOrCreate(FlutterPlayerPlugin.getSharedContext());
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
