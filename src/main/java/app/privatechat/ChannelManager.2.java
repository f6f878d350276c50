package app.privatechat;

import android.content.Context;
import android.view.TextureView;

import logging.Logger;

import app.player.VideoViewSlot;
import app.player.VideoViewManager;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.plugin.FlutterPlayerPlugin;

import app.model.ChannelInfo;

/**
 * 频道管理器
 * 负责管理主频道和副频道的加入、离开和状态管理
 */
public class ChannelManager extends SingletonBase {

    // App信息/通信/事件/回调
    public RtcConnection secondaryConnection;
    public Context context;
    public String appId;
    public ChannelInfo mainChannel;
    public int playMode = 0; // PK播放模式
    public boolean previewVideoEnabled = true; // 预览视频状态
    public boolean audioEnabled = true; // 音频状态
    public boolean secondaryJoined = false;
    public boolean mainJoined = false;
    public final Set joinedUids = new HashSet<>();
    
    // 离开状态管理
    public volatile boolean leavingSecondaryChannel = false;
    public volatile boolean secondaryVideoSetupSuccess = false;
    public String currentRoomId = null;
    public volatile long leaveStartedAt = 0L;
    public volatile long joinStartedAt = 0L;
    public volatile String lastChannelId = "";
    
    // 事件和监听器
    public EventManager eventDispatcher = EventManager.getInstance();
    public final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onError(int err) {
            Logger.error("❌ 副频道错误: " + err);
        }
        
        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            Logger.warn("🚨🚨🚨 [RTC-FIRSTFRAME] 副频道 onFirstRemoteVideoDecoded 被调用（DECODED阶段）");
            Logger.warn("🚨   - uid: " + uid);
            Logger.warn("🚨   - size: " + width + "x" + height);
            Logger.warn("🚨   - elapsed: " + elapsed + "ms");
            Logger.warn("🚨   - secondaryVideoSetupSuccess: " + ChannelManager.isSecondaryVideoSetupSuccess(ChannelManager.this));
            Logger.warn("🚨   - playMode: " + ChannelManager.getPlayMode(ChannelManager.this));
            
            // 不在这里触发首帧事件
            // onFirstRemoteVideoDecoded只是视频流解码完成，不代表已经渲染到Surface上
            // 首帧事件在 onFirstRemoteVideoFrame 回调中触发
            
            Logger.info("🎬 ⏳ 副频道首帧已解码，等待渲染完成后再触发首帧事件（将在 onFirstRemoteVideoFrame 中触发）");
        }
        
        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            Logger.info("🎬 === 副频道首帧渲染完成（Ex接口）===");
            Logger.info("🎬 副频道远程用户: " + uid);
            Logger.info("🎬 视频尺寸: " + width + "x" + height);
            Logger.info("🎬 首帧耗时: " + elapsed + "ms");
            Logger.info("🎬 PK模式播放模式: " + ChannelManager.getPlayMode(ChannelManager.this));
            
            try {
                // 分发副频道首帧事件到Flutter，传递playMode参数
                ChannelManager.getState(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(ChannelManager.getPlayMode(ChannelManager.this)));
                
                Logger.info("🎬 ✅ 副频道首帧事件已分发到Flutter（通过 onFirstRemoteVideoFrame）");
            } catch (Exception e) {
                Logger.exception("🎬 ❌ 副频道首帧事件分发失败", e);
            }
        }
        
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Logger.info("🎯 === 副频道加入成功回调（Ex接口）===");
            Logger.info("🎯 副频道: " + channel + ", UID: " + uid + ", 耗时: " + elapsed + "ms");
            Logger.info("🎯 使用joinChannelEx扩展接口加入");
            Logger.info("🎯 EventHandler hashCode: " + Integer.toHexString(hashCode()));
            Logger.info("🎯 secondaryChannel: " + (ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? "✅存在" : "❌null"));
            
            // 🔥 防御性检查：防止旧频道的回调被错误处理
            PlayerManager pm = PlayerManager.getInstance();
            int targetUid = (pm != null && pm.getDstTargetRemoteUid() > 0) ? pm.getDstTargetRemoteUid() : uid;
            
            Logger.info("PKV2-FIX: [ChannelManager] 🔥 副频道加入成功 - channelId: " + channel + ", targetUid: " + targetUid + ", localUid: " + uid);
            
            // 检查：如果正在强制离开副频道，或副频道已被清理，或频道ID不匹配，都是旧回调
            boolean shouldCleanup = false;
            String cleanupReason = "";
            
            // 检查1：是否正在强制离开副频道
            if (ChannelManager.isForceLeaving(ChannelManager.this)) {
                shouldCleanup = true;
                cleanupReason = "isForceLeaving=true(正在强制离开)";
            }
            
            // 检查2：playMode是否为0（无活跃播放）
            if (!shouldCleanup && ChannelManager.getPlayModeValue(ChannelManager.this) == 0) {
                shouldCleanup = true;
                cleanupReason = "playMode=0(无活跃播放)";
            }
            
            // 检查3：currentRoomId是否为空或已被清理（用户已离开房间）
            // RTMP+RTC模式下主频道是RTMP，ChannelManager.currentRoomId可能还未设置
            String currentRoomId = ChannelManager.getCurrentRoomId(ChannelManager.this);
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
                        cleanupReason = "currentRoomId=" + ChannelManager.getCurrentRoomId(ChannelManager.this) + "(已离开房间-双重确认)";
                    }
                } else {
                    // PlayerManager为null，视为已离开房间
                    shouldCleanup = true;
                    cleanupReason = "currentRoomId=" + currentRoomId + "(已离开房间)";
                }
            }
            
            // 检查4：channelId是否匹配当前secondaryChannel的id
            if (!shouldCleanup && ChannelManager.getSecondaryChannel(ChannelManager.this) != null && !channel.equals(ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId())) {
                shouldCleanup = true;
                cleanupReason = "channelId不匹配(期望:" + ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() + ",实际:" + channel + ")";
            }
            
            if (shouldCleanup) {
                Logger.warn("PKV2-FIX: [ChannelManager] 🚫 检测到旧副频道回调，立即离开");
                Logger.warn("PKV2-FIX: [ChannelManager]   原因: " + cleanupReason);
                Logger.warn("PKV2-FIX: [ChannelManager]   channelId: " + channel + ", uid: " + uid);
                Logger.warn("PKV2-FIX: [ChannelManager]   当前playMode: " + ChannelManager.getPlayModeValue(ChannelManager.this) + ", roomId: " + ChannelManager.getCurrentRoomId(ChannelManager.this));
                
                // 立即离开旧的副频道
                if (ChannelManager.getEngine(ChannelManager.this) != null) {
                    try {
                        RtcConnection leaveConnection = new RtcConnection(channel, uid);
                        ChannelManager.getEngine(ChannelManager.this).leaveChannelEx(leaveConnection);
                        Logger.info("PKV2-FIX: [ChannelManager] ✅ 已发送leaveChannelEx清理残留副频道");
                    } catch (Exception e) {
                        Logger.error("PKV2-FIX: [ChannelManager] ❌ leaveChannelEx异常: " + e.getMessage());
                    }
                }
                return; // 直接返回，不继续处理
            }
            
            if (ChannelManager.getSecondaryChannel(ChannelManager.this) != null) {
                Logger.info("🎯 secondaryChannel.channelId: " + ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId());
                Logger.info("🎯 回调channel: " + channel);
                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(true);
                ChannelManager.getState(ChannelManager.this).notifyJoinChannelSuccess("secondary", channel, targetUid);
                Logger.info("🎯 ✅ 副频道状态更新为已加入");
            } else {
                // secondaryChannel为null，恢复副频道状态
                Logger.warn("⚠️ secondaryChannel为null，尝试恢复（playMode=" + ChannelManager.getPlayModeValue(ChannelManager.this) + ", roomId=" + ChannelManager.getCurrentRoomId(ChannelManager.this) + "）");
                
                // 恢复secondaryChannel
                ChannelManager.setSecondaryChannel(ChannelManager.this, new ChannelInfo(channel, null, uid, "secondary"));
                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(true);
                ChannelManager.getSecondaryChannel(ChannelManager.this).setConnection(ChannelManager.getSecondaryConnection(ChannelManager.this));
                
                // 重新添加到channelMap，确保后续回调能正常处理
                ChannelManager.getChannelMap(ChannelManager.this).put("secondary", ChannelManager.getSecondaryChannel(ChannelManager.this));
                
                // 通知状态变化
                ChannelManager.getState(ChannelManager.this).notifyJoinChannelSuccess("secondary", channel, targetUid);
                
                Logger.info("🎯 ✅ 副频道状态恢复并更新为已加入");
            }
            
            // 重置isJoiningSecondaryChannel标志
            PlayerManager pm2 = PlayerManager.getInstance();
            if (pm2 != null) {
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
                    Logger.info("🎯 副频道加入成功，立即设置远程视频 - targetUid: " + targetRemoteUid);
                    // 捕获当前房间ID，在延迟任务中校验房间是否已切换
                    final String capturedRoomId1 = ChannelManager.getCurrentRoomId(ChannelManager.this);
                    // 延迟300ms确保频道就绪
                    if (ChannelManager.getHandler(ChannelManager.this) != null) {
                        ChannelManager.getHandler(ChannelManager.this).postDelayed(() -> {
                            try {
                                // 🔥 异步执行前校验：如果房间已切换，立即返回
                                if (!capturedRoomId1.equals(ChannelManager.getCurrentRoomId(ChannelManager.this))) {
                                    Logger.warn("PKV2-FIX: [ChannelManager] 🚫 副频道视频设置被取消（房间已切换: " + capturedRoomId1 + " → " + ChannelManager.getCurrentRoomId(ChannelManager.this) + "）");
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
                    final String capturedRoomId2 = ChannelManager.getCurrentRoomId(ChannelManager.this);
                    // 延迟重新绑定，确保TextureView已完成布局
                    if (ChannelManager.getHandler(ChannelManager.this) != null) {
                        ChannelManager.getHandler(ChannelManager.this).postDelayed(() -> {
                            try {
                                // 🔥 异步执行前校验：如果房间已切换，立即返回
                                if (!capturedRoomId2.equals(ChannelManager.getCurrentRoomId(ChannelManager.this))) {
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
                FlutterPlayerPlugin.reportChannelState(ChannelManager.this.isMainJoined(), true);
            }
        }
        
        @Override
        public void onLeaveChannel(RtcStats stats) {
            Logger.info("🎯 === 副频道离开成功回调（Ex接口）===");
            Logger.info("🎯 PK通话时长: " + stats.totalDuration + "s");
            Logger.info("🎯 PK用户数: " + stats.users);
            
            if (ChannelManager.getSecondaryChannel(ChannelManager.this) != null) {
                ChannelManager.getSecondaryChannel(ChannelManager.this).setJoined(false);
                Logger.info("🎯 副频道状态更新为已离开");
            }
            
            // 派发leaveChannelSuccess事件到Flutter
            try {
                Map<String, Object> result = new HashMap<>();
                result.put("channelType", "secondary");
                result.put("channelId", ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");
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
            if (ChannelManager.getListener(ChannelManager.this) != null) {
                Logger.info("🔥 触发副频道离开完成回调");
                ChannelManager.getListener(ChannelManager.this).onChannelLeft("secondary");
            }
        }
        
        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            Logger.info("📺 === SECONDARY CHANNEL VIDEO STATE CHANGED ===");
            Logger.info("📺 UID: " + uid + ", State: " + state + ", Reason: " + reason + ", Elapsed: " + elapsed + "ms");
            Logger.info("📺 State meaning: " + ChannelManager.getChannelTitle(ChannelManager.this, state) + ", Reason: " + ChannelManager.getChannelStatus(ChannelManager.this, reason));
            
            // 在Agora SDK回调中触发首帧事件（作为备选方案）
            // 当远端用户的视频状态变化为STARTING/DECODING，且原因为REMOTE_UNMUTED时触发首帧事件
            if ((state == 1 || state == 2) && reason == 6) { // state==1(STARTING)/2(DECODING), reason==6(REMOTE_UNMUTED)
                // 只在setupRemoteVideoEx成功后才触发首帧事件，避免在没有画面时隐藏封面
                if (ChannelManager.isSecondaryVideoSetupSuccess(ChannelManager.this)) {
                    Logger.info("🎬 🔥 【备选触发】副频道视频状态变化触发首帧事件 - UID: " + uid + ", State: " + state);
                    Logger.info("🎬 ✅ 副频道视频设置已成功，允许触发首帧事件");
                    
                    try {
                        ChannelManager.getState(ChannelManager.this).notifyFirstFrame("rtc_secondary", uid, String.valueOf(ChannelManager.getPlayMode(ChannelManager.this)));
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
            Logger.warn("⚠️ 副频道token即将过期");
            ChannelManager.getState(ChannelManager.this).notifyTokenWillExpire("secondary", ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");
        }
        
        @Override
        public void onUserJoined(int uid, int elapsed) {
            Logger.info("👤 副频道用户加入: " + uid + ", 耗时: " + elapsed + "ms");
            ChannelManager.getState(ChannelManager.this).notifyUserJoined(uid, ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "");
            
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
            Logger.info("👤 副频道用户离线: " + uid + ", 原因: " + reason);
            // 记录副频道用户离开事件
            ChannelManager.getState(ChannelManager.this).notifyUserOffline(uid, ChannelManager.getSecondaryChannel(ChannelManager.this) != null ? ChannelManager.getSecondaryChannel(ChannelManager.this).getChannelId() : "", reason);
        }
    };

}
