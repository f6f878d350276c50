package rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.plugin.FlutterPlayerPlugin;

import model.ChannelInfo;

/**
 * ChannelManager - 统一频道管理器
 * 管理主频道和副频道的状态与资源清理
 */
public class ChannelManager extends SingletonBase {

    // 强制离开标志，加入新主频道时重置为false
    public volatile boolean forceLeaving = false;

    // RTC引擎实例 - 基础功能
    public RtcEngine rtcEngine;
    // RTC扩展引擎实例 - 支持频道级别配置
    public RtcEngineEx rtcEngineEx;
    public Context context;
    public String appId;

    // 媒体状态标志，默认均为true
    public boolean previewVideoEnabled = true;
    public boolean audioEnabled = true;

    // 频道管理 - 支持主频道和副频道
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    // 频道连接对象
    public RtcConnection mainConnection;
    public RtcConnection secondaryConnection;

    public boolean secondaryJoined = false;
    public boolean mainJoined = false;

    // 离开频道状态跟踪标志 - 防止重复离开频道
    public volatile boolean isLeavingMain = false;
    public volatile boolean leavingSecondaryChannel = false; // 副频道离开状态跟踪

    // 上次离开主频道的时间戳（毫秒）- 用于检测快速重建并等待SDK清理
    public volatile long joinTime = 0L;

    // 挂起的加入信息
    public PendingJoin pendingJoin = null;

    // 当前频道ID
    public String currentChannelId = null;
    
    // 当前房间ID字符串（用于tid等场景）
    public volatile String currentRoomId = "";
    
    // 当前连接序列号，每次加入主频道递增
    public volatile long currentSeq = 0;

    // 频道存储 - 线程安全的主频道/副频道包装对象管理
    public final java.util.Map<String, ChannelInfo> channelMap = new java.util.concurrent.ConcurrentHashMap<>();
    
    // 主线程Handler
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    // 初始化RTC引擎
    public int initialize(Context context, String appId) {
        if (!tryMarkInitialized()) {
            return 4;
        }
        this.context = context;
        this.appId = appId;
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = context;
            config.mAppId = appId;
            config.mEventHandler = rtcEventHandler;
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
                long waitTime = 300 - timeSinceLeave;
                Logger.warn("🔥🔥🔥 [2025-12-27修复] 距离上次leaveMainChannel仅" + timeSinceLeave + "ms，需等待" + waitTime + "ms让SDK完成清理");

                try {
                    // 直接休眠等待
                    Thread.sleep(waitTime);
                    Logger.info("🔥🔥🔥 等待完成，继续加入频道");
                } catch (InterruptedException e) {
                    Logger.warn("等待被中断: " + e.getMessage());
                }
            }

            // 私聊刚结束不足500ms时，等待SDK和UI完全清理
            long privateChatEndTime = PrivateChatManager.getLastPrivateChatEndTime();
            if (privateChatEndTime > 0) {
                long timeSincePrivateChat = now - privateChatEndTime;
                if (timeSincePrivateChat < 500) {
                    long privateChatWait = 500 - timeSincePrivateChat;
                    Logger.warn("🔥🔥🔥 [2025-12-27修复] 私聊刚结束" + timeSincePrivateChat + "ms，需等待" + privateChatWait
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
            if (connectionState != 1) {
                Logger.warn("🔥🔥🔥 [2026-01-09修复] 检测到旧连接未完全断开，当前状态: " + connectionState);
                Logger.warn("🔥🔥🔥 等待连接断开（最多300ms）...");
                int waited = 0;
                while (waited < 300) {
                    connectionState = rtcEngine.getConnectionState();
                    if (connectionState == 1) {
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
                if (connectionState != 1) {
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
                        if (connState == 1) {  // DISCONNECTED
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
            int callType = (pm != null) ? pm.getCallType() : 0;
            boolean isPrivateChat = (callType == 7 || callType == 8);

            ChannelMediaOptions options = new ChannelMediaOptions();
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
        return mainChannel != null && mainChannel.isJoined();
    }

    // 重置频道状态（用于紧急恢复）
    public void resetChannelState() {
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
        return secondaryChannel != null && secondaryChannel.isJoined();
    }

    // 获取副频道ID
    public String getSecondaryChannelId() {
        return secondaryChannel != null ? secondaryChannel.getChannelId() : null;
    }



    // 获取RTC引擎实例
    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    // 获取主频道ID
    public String getMainChannelId() {
        return mainChannel != null ? mainChannel.getChannelId() : null;
    }

    // 获取当前房间ID（用于tid等场景），无法解析时返回0
    public int getCurrentRoomIdAsInt() {
        try {
            return (currentRoomId != null && !currentRoomId.isEmpty()) ? Integer.parseInt(currentRoomId) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // 检查视频状态
    public boolean isVideoEnabled() {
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
}
