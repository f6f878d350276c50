package privatechat;

import logging.Logger;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChannelManager extends SingletonBase {
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;
    public RtcConnection secondaryConnection;

    public int playMode = 0;

    // UIDs whose remote audio has been muted, recorded regardless of the RTC call's result
    public final Set<Integer> mutedUids = new HashSet<>();

    public volatile boolean leavingSecondaryChannel = false;

    public String currentChannelId = null;

    public EventManager eventDispatcher = EventManager.getInstance();

    public void muteAllRemoteAudioStreams2(boolean muted) {
        Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudioStreams - muted: " + muted + ", playMode: " + playMode);

        try {
            StreamMode mode = StreamMode.fromCode(playMode);
            PlayerManager playerManager = PlayerManager.getInstance();

            int mainChannelUid = playerManager != null ? playerManager.getMainChannelUid() : 0;
            int secondaryChannelUid = playerManager != null ? playerManager.getSecondaryChannelUid() : 0;

            Logger.info("PKV2-I: [ChannelManager] 目标UID - 主频道: " + mainChannelUid + ", 副频道: " + secondaryChannelUid);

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
                    playerManager.muteRtmpAudio(muted);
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
                    playerManager.muteRtmpAudio(muted);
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
                    int mainChannelUid2 = playerManagerRTC != null ? playerManagerRTC.getMainChannelUid() : 0;
                    int secondaryChannelUid2 = playerManagerRTC != null ? playerManagerRTC.getSecondaryChannelUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTC模式音频控制 - uid: " + uid + ", 主频道目标: " + mainChannelUid2 +
                            ", 副频道目标: " + secondaryChannelUid2);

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
                    PlayerManager.getInstance().muteRtmpAudio(muted);
                    result = 0;
                    break;

                case RTC_RTMP:
                    PlayerManager playerManager2 = PlayerManager.getInstance();
                    int mainChannelUid = playerManager2 != null ? playerManager2.getMainChannelUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTC_RTMP模式音频控制 - uid: " + uid + ", 主频道(RTC)目标: " + mainChannelUid +
                            ", muted: " + muted);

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
                    int mainChannelUid3 = playerManager3 != null ? playerManager3.getMainChannelUid() : 0;

                    Logger.info("PKV2-I: [ChannelManager] RTMP_RTC模式音频控制 - uid: " + uid + ", 主频道(RTMP)目标: " + mainChannelUid3 +
                            ", muted: " + muted);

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
        try {
            if (eventDispatcher != null) {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("isEnabled", enabled);
                eventData.put("mode", "preview");
                eventData.put("timestamp", System.currentTimeMillis());

                eventDispatcher.sendEvent("onPreviewAudioStateChanged", eventData);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览音频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览音频状态事件失败: " + e.getMessage());
        }
    }

    public final void notifyPreviewVideoState(boolean enabled) {
        try {
            if (eventDispatcher != null) {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("isEnabled", enabled);
                eventData.put("mode", "preview");
                eventData.put("timestamp", System.currentTimeMillis());

                eventDispatcher.sendEvent("onPreviewVideoStateChanged", eventData);
                Logger.info("PKV2-I: [Preview] 📡 已派发预览视频状态变化事件: " + enabled);
            }
        } catch (Exception e) {
            Logger.error("PKV2-E: [Preview] 派发预览视频状态事件失败: " + e.getMessage());
        }
    }

    public final void onSecondaryChannelLeft() {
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
}
