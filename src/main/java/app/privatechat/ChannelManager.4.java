package app.privatechat;

import android.view.TextureView;

import logging.Logger;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import java.util.HashSet;
import java.util.Set;

import rtc.ChannelInfo;

public class ChannelManager extends SingletonBase{

    public RtcEngine rtcEngine;
    
    public RtcEngineEx rtcEngineEx;
    
    public ChannelInfo mainChannel;
   
    public ChannelInfo secondaryChannel;
    
    public RtcConnection mainConnection;
   
    public RtcConnection secondaryConnection;
    

    public int playMode = 0;//播放模式 默认为0 暂未设置播放模式
    public final Set mutedUids = new HashSet<>();// 禁言列表（静音用户ID集合）
    //按播放模式检查频道状态
    public final void checkPlayModeChannels() {
        // 根据播放模式检查相应的频道状态
        switch (playMode) {
            case 0:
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
        Logger.info("PKV2-NET: [ChannelManager] 🌐 刷新 RTC 远程视频订阅");
        
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            int targetUid = (playerManager != null) ? playerManager.getTargetUid() : 0;
            int pkOpponentUid = (playerManager != null) ? playerManager.getPkOpponentUid() : 0;
            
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
            Logger.info("🎯 新Token: " + (newToken.length() > 12 ? newToken.substring(0, 12) + "..." : newToken));
            
            Logger.info("🎯 副频道token更新策略：先离开再重新加入");
            
            // 保存副频道信息
            String channelId = secondaryChannel.getChannelId();
            int uid = secondaryChannel.getUid();
            ChannelInfo.ChannelRole role = secondaryChannel.getRole();
            
            // 步骤1：离开副频道
            Logger.info("🎯 步骤1：离开副频道");
            int leaveResult = leaveSecondaryChannel();
            if (leaveResult != 0) {
                Logger.error("❌ 离开副频道失败，错误码: " + leaveResult);
                return leaveResult;
            }
            
            // 步骤2：使用新token重新加入
            Logger.info("🎯 步骤2：使用新token重新加入副频道");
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
            
        int targetUid = manager.getTargetUid();
        int pkOpponentUid = manager.getPkOpponentUid();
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
            
        int targetUid = manager.getTargetUid();
        int pkOpponentUid = manager.getPkOpponentUid();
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
        String oldRoomId = currentRoomId;
        this.currentRoomId = (roomId == null) ? "" : roomId;
        Logger.info("PKV2-FIX: [ChannelManager] 🏠 房间ID变更: " + oldRoomId + " → " + this.currentRoomId);
    }

    public interface ChannelListener {
        void onChannelLeft(String channelId);
    }
    
    public static class PendingJoin {
        public String channelId; public String token; public int uid; public ChannelInfo.ChannelRole options;
        public PendingJoin(String channelId, String token, int uid, ChannelInfo.ChannelRole options) {
            this.channelId = channelId; this.token = token; this.uid = uid; this.options = options;
        }
    }
    
    // ==================== 连接状态记录 ====================

    
    /** 当前房间ID */
    public volatile String currentRoomId = "";
    
    /** 当前序列号 */
    public volatile long currentSeq = 0L;
    
    /** 已清理的序列号 */
    public volatile long cleanedSeqNo = 0L;
    
    /** 已清理的频道ID */
    public volatile String targetChannelId = "";
}
