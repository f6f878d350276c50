package privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.plugin.FlutterPlayerPlugin;

import model.ChannelInfo;

/**
 * 多频道管理器
 * 负责管理主频道和副频道的生命周期
 */
public class ChannelManager extends SingletonBase {

    public Context context;
    // RTC引擎相关
    public RtcEngine rtcEngine;
    public RtcEngineEx rtcEngineEx;  // 跨频道API需要使用
    public ChannelListener listener;

    // PK v2 多频道架构
    public RtcConnection secondaryConnection; // 副频道连接
    public int playMode = 0;
    public boolean previewVideoEnabled = true; // 默认开启预览

    // 频道信息
    public ChannelInfo mainChannel;
    public ChannelInfo secondaryChannel;
    public boolean secondaryJoined = false;
    public volatile long joinTime = 0;
    
    // 离开频道状态标志（防重复调用）
    public volatile boolean isLeavingMain = false;
    public volatile boolean leavingSecondaryChannel = false;
    public volatile long lastSecondaryLeaveTime = 0;

    // 已加入的频道
    public final Map<String, ChannelInfo> channelMap = new ConcurrentHashMap<>();
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public String currentChannelId = null;
    
    // 用于连接序列号保护的变量（确保不同连接的回调不会相互干扰）
    public volatile String currentRoomId = "";
    public volatile long currentSeq = 0;
    
    // PK v2 保护检查：防止清理正在生效的连接
    public volatile long cleanedSeqNo = 0;
    public volatile String targetChannelId = "";

    public int leaveMainChannel() {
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
            int currentState = pm.getState();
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
                mainHandler.postDelayed(() -> ChannelManager.resumeSecondaryChannel(this), 300);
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
              Logger.error("\u274c RtcEngineEx不可用，无法离开副频道");
              leavingSecondaryChannel = false;
              return Constants.ERR_NOT_INITIALIZED;
            }
        } catch (Exception e) {
            Logger.exception("\u274c 使用leaveChannelEx离开副频道异常", e);
            Logger.error("\u274c 频道: " + (secondaryChannel != null ? secondaryChannel.getChannelId() : "null"));
            
            // 即使异常也执行副频道离开后的处理
            onSecondaryChannelLeft();
            return Constants.ERR_FAILED;
        }
    }
}
