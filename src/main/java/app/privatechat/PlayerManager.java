/*
 * Holds the playback state shared across the player module and turns mode numbers 0 to 8 into
 * concrete work. Modes 1, 3 and 4 play the main channel over RTC and modes 2, 5 and 6 over RTMP.
 * Dual-stream modes add a secondary channel, over RTC for 3 and 6 and over RTMP otherwise. The
 * expected order is initialize, setPlayMode, then startPlay, followed by stop, pause, resume or
 * the room-switch calls; release undoes all of it. Most fields are volatile, view work goes
 * through runOnMain, and failures reported through EventManager are kept in playerErrors for
 * startRtmp and getPlayerState.
 */
package app.privatechat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.tencent.rtmp.ui.TXCloudVideoView;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.player.VideoView;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;
import model.ChannelInfo;
import model.PlayerState;
import rtmp.RtmpPlayerWrapper;

/**
 * 播放器管理器（中枢）：按播放模式（StreamMode 的 code）组织主/副频道的 RTC 频道与 RTMP 播放器，
 * 持有当前 VideoView、目标UID、PK 布局缓存，供插件、视图槽位、ChannelManager、私聊与特效模块读写。
 * RTMP 播放器：rtmp_player_1 为第一路（模式2/5/6 的主频道，模式4 的副频道），rtmp_player_2 为模式5 的副频道。
 */
public class PlayerManager extends SingletonBase {

    /** 房间切换清理完成回调 */
    public interface CleanupCallback {
        /**
         * Invoked on the main thread once cleanupForRoomSwitch has done its synchronous work.
         */
        void onCleanupCompleted();
    }

    public Context context;
    public volatile VideoView currentVideoView;        // 当前绑定的 VideoView（EffectManager 反射读取此字段名）
    public volatile int currentPlayMode = 0;           // 当前生效的播放模式
    public volatile int targetPlayMode = 0;            // Flutter 最近请求的目标播放模式
    public volatile int currentRoomId = 0;
    public volatile int targetRemoteUid = 0;           // 主频道目标主播 UID
    public volatile int dstTargetRemoteUid = 0;        // 副频道（PK 对方）目标主播 UID
    public volatile int mainRemoteUid = 0;             // 主频道远程视频已设置的 UID
    /**
     * Set by notifyRoomSwitch and cleanupForRoomSwitch; cleared by startPlay, release and
     * resetAfterForceLeave.
     */
    public volatile boolean roomSwitching = false;
    /**
     * Set when an RTC secondary join starts and left set even after a failed join, until
     * forceStopSecondaryChannel, resetJoiningSecondaryChannel or resetAfterForceLeave clears it.
     */
    public volatile boolean joiningSecondaryChannel = false;
    public volatile boolean inGame = false;
    public volatile boolean paused = false;
    /**
     * Wall-clock time of the last start, stop, pause or resume, reported in every PlayerState.
     */
    public volatile long stateChangeTime = 0;
    public RtmpPlayerWrapper rtmpPlayer;               // rtmp_player_1
    public RtmpPlayerWrapper rtmpPlayer2;              // rtmp_player_2
    public Double pkTop, pkHeight, pkWidth;            // 缓存的 PK 布局参数（dp）
    /**
     * Last reported error per player id, filled by the listener registered in initialize and
     * cleared for one player each time startRtmp starts it.
     */
    public final Map<String, Map<String, Object>> playerErrors = new ConcurrentHashMap<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static PlayerManager getInstance() {
        // getOrCreate receives the constructor reference as its factory.
        return getOrCreate(PlayerManager.class, PlayerManager::new);
    }

    // MARK: - 生命周期

    /**
     * 初始化：RTC 引擎（ChannelManager）、特效管理器，并把管理器交给私聊控制器
     */
    public int initialize(Context context, Map<String, Object> params) {
        // When tryInitialize refuses, nothing else is touched and 4 is returned.
        if (!tryInitialize()) {
            return 4;
        }
        this.context = context;
        // params may be null; appId is then null and passed on as is.
        String appId = params != null ? (String) params.get("appId") : null;
        Logger.info("PKV2-I: [PlayerManager] 初始化 - appId: " + appId);

        int errorCode = ChannelManager.getInstance().initialize(context, appId);
        if (errorCode != 0) {
            Logger.error("PKV2-E: [PlayerManager] ChannelManager初始化失败: " + errorCode);
            // Clears the flag so a later initialize can try again after the RTC setup fails.
            initialized.set(false);
            return errorCode;
        }
        // An effect setup failure is only logged; initialization still succeeds.
        int effectCode = EffectManager.getInstance().initialize(context);
        Logger.info("PKV2-I: [PlayerManager] EffectManager初始化结果: " + effectCode);

        EventManager eventManager = EventManager.getInstance();
        PrivateChatController.getInstance().setManagers(ChannelManager.getInstance(), eventManager);
        // 记录播放器错误，供 getPlayerState 返回
        eventManager.addListener("onPlayError", (event, data) -> {
            Map<String, Object> error = (Map<String, Object>) data;
            // Keyed by String.valueOf(playerId) to match ids such as rtmp_player_1 used by
            // getPlayerState and startRtmp; a missing playerId is stored under the string null.
            playerErrors.put(String.valueOf(error.get("playerId")), error);
        });
        Logger.info("PKV2-I: [PlayerManager] ✅ 初始化完成");
        return 0;
    }

    /**
     * 释放全部资源：停止播放、销毁 RTC 引擎与特效、清空状态
     */
    public void release() {
        Logger.info("PKV2-I: [PlayerManager] 🧹 释放所有资源");
        // Stops playback while the player references still exist; nulling them first would leave
        // rtmpPlayers empty and the players unstopped.
        stopPlay();
        rtmpPlayer = null;
        rtmpPlayer2 = null;
        ChannelManager.getInstance().releaseAllResources();
        EffectManager.getInstance().dispose();
        currentPlayMode = 0;
        targetPlayMode = 0;
        currentRoomId = 0;
        clearTargetUids();
        clearPkLayoutCache();
        playerErrors.clear();
        roomSwitching = false;
        paused = false;
        initialized.set(false);
    }

    /**
     * 是否还持有上一次的状态（初始化、播放器或播放模式）
     */
    public boolean hasResidualState() {
        // True while initialization, either RTMP player or a nonzero mode remains; after
        // cleanupForRoomSwitch the mode is 0 but the players are still held.
        return isInitialized() || rtmpPlayer != null || rtmpPlayer2 != null || currentPlayMode != 0;
    }

    public EffectManager getEffectManager() {
        return EffectManager.getInstance();
    }

    // MARK: - 播放模式与播放

    public int setPlayMode(int playMode) {
        return setPlayMode(playMode, false);
    }

    /**
     * 设置播放模式：同步到 ChannelManager、首帧管理器、布局状态机与 VideoView
     */
    public int setPlayMode(int playMode, boolean forceClearProtection) {
        // Only 0 to 8 are accepted; anything else returns 2 and changes nothing.
        if (playMode < 0 || playMode > 8) {
            Logger.error("PKV2-E: [PlayerManager] 无效播放模式: " + playMode);
            return 2;
        }
        Logger.info("PKV2-I: [PlayerManager] 🎮 setPlayMode: " + currentPlayMode + " -> " + playMode + ", forceClearProtection: " + forceClearProtection);
        if (forceClearProtection) {
            PkTimingController.getInstance().clearCooldowns("setPlayMode(forceClearProtection)");
        }
        targetPlayMode = playMode;
        // Current and target mode both take the new value; cleanupForRoomSwitch later resets only
        // currentPlayMode.
        currentPlayMode = playMode;
        ChannelManager.getInstance().setPlayMode(playMode);
        FirstFrameManager.getInstance().setPlayMode(playMode);
        RoomStateMachine.getInstance().requestLayout(playMode, "PlayerManager.setPlayMode");
        runOnMain(() -> {
            // Read into a local on the main thread, so an unbind between the null check and the
            // call cannot hand it a null.
            VideoView videoView = currentVideoView;
            if (videoView != null) {
                videoView.setPlayMode(playMode);
            }
        });
        return 0;
    }

    public int getPlayMode() {
        return currentPlayMode;
    }

    public int getTargetPlayMode() {
        return targetPlayMode;
    }

    /**
     * 按当前播放模式开始播放：主频道 RTC 或 RTMP，双流模式再加副频道 RTC 或 RTMP
     */
    public int startPlay(Map<String, Object> params) {
        // Returns 3 before touching state when not initialized; params must be non-null from here
        // on.
        if (!isInitialized()) {
            return 3;
        }
        // Read once so a concurrent setPlayMode cannot mix two modes within one start.
        int mode = currentPlayMode;
        Logger.info("PKV2-I: [PlayerManager] ▶️ startPlay - playMode: " + mode + ", params: " + params);
        roomSwitching = false;
        paused = false;
        stateChangeTime = System.currentTimeMillis();
        int uid = intOf(params.get("uid"));
        // Overwrites the stored target only when positive; a missing or 0 targetUid keeps the
        // previous target.
        if (intOf(params.get("targetUid")) > 0) {
            targetRemoteUid = intOf(params.get("targetUid"));
        }

        int result;
        if (isMainRtc(mode)) {
            result = ChannelManager.getInstance().joinMainChannel((String) params.get("token"),
                    (String) params.get("channelId"), uid, ChannelInfo.ChannelRole.AUDIENCE);
        } else if (isMainRtmp(mode)) {
            result = startRtmp(1, (String) params.get("rtmpUrl"), true);
        } else {
            // Modes 0, 7 and 8 have no main-channel path and return 2.
            Logger.warn("PKV2-W: [PlayerManager] 当前播放模式不支持startPlay: " + mode);
            return 2;
        }

        if (result == 0 && StreamMode.isDualStreamCode(mode)) {
            int dstTargetUid = intOf(params.get("dstTargetUid"));
            // The secondary starts only after a main result of 0. Modes 3 and 6 use RTC and the
            // other dual modes RTMP: mode 4 puts it on rtmp_player_1 after an RTC main, mode 5 on
            // rtmp_player_2 after an RTMP main on rtmp_player_1.
            result = (mode == 3 || mode == 6)
                    ? updateRtcSecondaryChannel((String) params.get("dstChannelId"), (String) params.get("dstToken"), dstTargetUid, uid)
                    : updateRtmpSecondaryChannel((String) params.get("dstRtmpUrl"), dstTargetUid);
        }
        Logger.info("PKV2-I: [PlayerManager] startPlay结果: " + result);
        return result;
    }

    /**
     * 停止播放：停止所有 RTMP 播放器，离开副频道和主频道
     */
    public int stopPlay() {
        Logger.info("PKV2-I: [PlayerManager] ⏹️ stopPlay - playMode: " + currentPlayMode);
        // Players are stopped but kept, so a later startRtmp reuses them.
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            player.stop();
        }
        ChannelManager channelManager = ChannelManager.getInstance();
        channelManager.leaveSecondaryChannel();
        channelManager.leaveMainChannel();
        FirstFrameManager.getInstance().resetFrames(); // 下一次播放的首帧记录从空开始
        paused = false;
        stateChangeTime = System.currentTimeMillis();
        return 0;
    }

    /**
     * 暂停：暂停 RTMP 播放器，静音 RTC 音频
     */
    public int pausePlay() {
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            player.pause();
        }
        ChannelManager.getInstance().muteAllRemoteAudioStreams2(true);
        // getPlayerState reports PAUSED from this flag for playing RTMP players and joined RTC
        // channels alike.
        paused = true;
        stateChangeTime = System.currentTimeMillis();
        return 0;
    }

    /**
     * 恢复：恢复 RTMP 播放器，取消 RTC 音频静音
     */
    public int resumePlay() {
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            // Resuming uses the same call as recovery after a network switch.
            player.resumeFromNetworkSwitch();
        }
        ChannelManager.getInstance().muteAllRemoteAudioStreams2(false);
        paused = false;
        stateChangeTime = System.currentTimeMillis();
        return 0;
    }

    /**
     * 播放器状态：rtmp_player_1 / rtmp_player_2 为 RTMP 播放器，rtc_main / rtc_secondary 为 RTC 频道；不存在返回 null
     */
    public PlayerState getPlayerState(String playerId) {
        Map<String, Object> error = playerErrors.get(playerId);
        // Looked up first so RTMP and RTC states both carry the error; the stored errorCode is
        // unboxed as an Integer.
        int errorCode = error != null ? (Integer) error.get("errorCode") : 0;
        String errorMessage = error != null ? (String) error.get("errorMessage") : null;
        if (playerId.startsWith("rtmp_player_")) {
            RtmpPlayerWrapper player = "rtmp_player_1".equals(playerId) ? rtmpPlayer : "rtmp_player_2".equals(playerId) ? rtmpPlayer2 : null;
            if (player == null) {
                return null;
            }
            // Checked in order: a recorded error on a stopped player is ERROR, any other stopped
            // player STOPPED, then PAUSED or PLAYING from the shared flag. A player still playing
            // despite a recorded error therefore shows PLAYING or PAUSED with the code attached.
            PlayerState.State state = error != null && !player.isPlaying() ? PlayerState.State.ERROR
                    : !player.isPlaying() ? PlayerState.State.STOPPED : paused ? PlayerState.State.PAUSED : PlayerState.State.PLAYING;
            return new PlayerState(playerId, "rtmp", state, player.hasReceivedFirstFrame, stateChangeTime, errorCode, errorMessage);
        }
        boolean isMain = "rtc_main".equals(playerId);
        ChannelManager channelManager = ChannelManager.getInstance();
        // Any id other than the RTMP ids, rtc_main and rtc_secondary returns null here.
        ChannelInfo channel = isMain ? channelManager.getMainChannel() : "rtc_secondary".equals(playerId) ? channelManager.secondaryChannel : null;
        if (channel == null) {
            return null;
        }
        VideoViewManager viewManager = VideoViewManager.getInstance();
        // RTC first-frame status comes from the view slot, not the channel; without a manager or
        // slot it is false.
        VideoViewSlot slot = viewManager == null ? null : isMain ? viewManager.getMainSlot() : viewManager.getValidSubSlot();
        // A channel that exists but is not joined is IDLE.
        PlayerState.State state = !channel.isJoined() ? PlayerState.State.IDLE : paused ? PlayerState.State.PAUSED : PlayerState.State.PLAYING;
        return new PlayerState(playerId, "rtc", state, slot != null && slot.hasFirstFrame(), stateChangeTime, errorCode, errorMessage);
    }

    // MARK: - 副频道

    /**
     * 更新 RTC 副频道：记录对方 UID，加入副频道，通知副槽位参数已就绪
     */
    public int updateRtcSecondaryChannel(String dstChannelId, String dstToken, int dstTargetUid, int uid) {
        Logger.info("PKV2-I: [PlayerManager] 更新RTC副频道 - channelId: " + dstChannelId + ", dstTargetUid: " + dstTargetUid);
        // The new UID is stored before the join and put back if it fails, so secondaryChannelReady
        // only ever carries a UID whose join succeeded.
        int previousUid = dstTargetRemoteUid;
        dstTargetRemoteUid = dstTargetUid;
        joiningSecondaryChannel = true;
        int result = ChannelManager.getInstance().joinSecondaryChannel(dstChannelId, dstToken, uid, ChannelInfo.ChannelRole.AUDIENCE);
        if (result != 0) {
            dstTargetRemoteUid = previousUid; // 加入失败：不记录对方 UID，不通知副槽位
            return result;
        }
        notifySecondaryReady("rtc");
        return result;
    }

    /**
     * 更新 RTMP 副频道：记录对方 UID，在副槽位上播放 RTMP，通知副槽位参数已就绪
     */
    public int updateRtmpSecondaryChannel(String dstRtmpUrl, int dstTargetUid) {
        Logger.info("PKV2-I: [PlayerManager] 更新RTMP副频道 - url: " + dstRtmpUrl + ", dstTargetUid: " + dstTargetUid);
        int previousUid = dstTargetRemoteUid;
        dstTargetRemoteUid = dstTargetUid;
        // The secondary RTMP player is rtmp_player_1 in mode 4 and rtmp_player_2 in every other
        // mode.
        int result = startRtmp(secondaryRtmpIndex(), dstRtmpUrl, false);
        if (result != 0) {
            dstTargetRemoteUid = previousUid; // 播放失败：不记录对方 UID，不通知副槽位
            return result;
        }
        notifySecondaryReady("rtmp");
        return result;
    }

    /**
     * 强制停止副频道：离开 RTC 副频道并停止 RTMP 副播放器
     */
    public int forceStopSecondaryChannel() {
        Logger.info("🔥 [PlayerManager] 强制停止副频道 - playMode: " + currentPlayMode);
        RtmpPlayerWrapper player = secondaryRtmp();
        // Only modes 4 and 5 play their secondary over RTMP, so only then is the player
        // secondaryRtmp picks stopped.
        if (player != null && (currentPlayMode == 4 || currentPlayMode == 5)) {
            player.stop();
        }
        int result = ChannelManager.getInstance().leaveSecondaryChannel();
        // 已停止的副频道首帧不再计入下一个副频道
        FirstFrameManager frameManager = FirstFrameManager.getInstance();
        // Secondary frame keys start with secondary_; removing only those keeps the main channel's
        // records.
        frameManager.receivedFrames.keySet().removeIf(key -> key.startsWith("secondary_"));
        frameManager.frameTimes.keySet().removeIf(key -> key.startsWith("secondary_"));
        dstTargetRemoteUid = 0;
        joiningSecondaryChannel = false;
        return result;
    }

    public void resetJoiningSecondaryChannel() {
        joiningSecondaryChannel = false;
    }

    public boolean isSecondaryChannelActive() {
        RtmpPlayerWrapper player = secondaryRtmp();
        // Active means a joined RTC secondary or, in modes 4 and 5, a playing secondary RTMP
        // player.
        return ChannelManager.getInstance().isSecondaryChannelJoined()
                || ((currentPlayMode == 4 || currentPlayMode == 5) && player != null && player.isPlaying());
    }

    public final void notifySecondaryReady(String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("dstTargetUid", dstTargetRemoteUid);
        EventManager.getInstance().dispatchEvent("secondaryChannelReady", data);
    }

    // MARK: - 房间

    /**
     * 房间切换通知：按方向轮转视频槽位
     */
    public void notifyRoomSwitch(String roomId, boolean isNext) {
        Logger.info("PKV2-I: [PlayerManager] 🔄 房间切换 - roomId: " + roomId + ", isNext: " + isNext);
        // Set before the slots rotate; startPlay clears it again.
        roomSwitching = true;
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            if (isNext) {
                viewManager.switchToNextRoom(roomId);
            } else {
                viewManager.switchToPrevRoom(roomId);
            }
        }
    }

    public void updateCurrentRoomId(int roomId) {
        Logger.info("PKV2-ROOM: [PlayerManager] 🏠 房间ID: " + currentRoomId + " -> " + roomId);
        currentRoomId = roomId;
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * 房间切换清理：停止 RTMP、离开频道、重置槽位与首帧，完成后在主线程回调
     */
    public void cleanupForRoomSwitch(CleanupCallback callback) {
        Logger.info("🧹 [PlayerManager] 房间切换清理开始");
        roomSwitching = true;
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            // Players are stopped with stopInternal(true) and kept for reuse.
            player.stopInternal(true);
        }
        ChannelManager.getInstance().cleanupOnRoomSwitch();
        // Only the current mode is reset; targetPlayMode keeps the last requested mode.
        currentPlayMode = 0;
        FirstFrameManager.getInstance().clearFramesOnly();
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            viewManager.resetForRoomSwitch();
        }
        // Posted even when already on the main thread, so the callback always runs after this
        // method has returned.
        mainHandler.post(callback::onCleanupCompleted);
    }

    public boolean isRoomSwitching() {
        return roomSwitching;
    }

    public void preloadRooms(List<String> roomIds) {
        Logger.info("PKV2-I: [Preload] 预取房间: " + roomIds);
    }

    public int renewToken(String channelType, String token) {
        ChannelManager channelManager = ChannelManager.getInstance();
        if ("main".equals(channelType)) {
            return channelManager.renewMainToken(token);
        } else if ("secondary".equals(channelType)) {
            return channelManager.renewSecondaryToken(token);
        }
        Logger.warn("PKV2-W: [PlayerManager] 未知频道类型: " + channelType);
        // Channel types other than main and secondary return 2.
        return 2;
    }

    public void clearCooldown(String reason) {
        // The second argument tells the state machine whether the current mode is dual-stream.
        RoomStateMachine.getInstance().clearCooldownProtection(reason, StreamMode.isDualStreamCode(currentPlayMode));
    }

    public void forceStopAllRtmp() {
        Logger.warn("PKV2-FIX: [PlayerManager] 🔥 强制停止所有RTMP播放器");
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            player.stop();
        }
    }

    /**
     * 强制离开后重置所有状态
     */
    public void resetAfterForceLeave() {
        // Goes through setPlayMode so mode 0 also reaches ChannelManager, the frame manager, the
        // layout machine and the view.
        setPlayMode(0, false);
        clearTargetUids();
        currentRoomId = 0;
        roomSwitching = false;
        joiningSecondaryChannel = false;
        paused = false;
    }

    // MARK: - 目标UID

    public int getTargetRemoteUid() {
        return targetRemoteUid;
    }

    public void setTargetRemoteUid(int uid) {
        Logger.info("PKV2-I: [PlayerManager] 主频道目标UID: " + targetRemoteUid + " -> " + uid);
        targetRemoteUid = uid;
    }

    public int getDstTargetRemoteUid() {
        return dstTargetRemoteUid;
    }

    public void setDstTargetUid(int uid) {
        Logger.info("PKV2-I: [PlayerManager] 副频道目标UID: " + dstTargetRemoteUid + " -> " + uid);
        dstTargetRemoteUid = uid;
    }

    public void setMainRemoteUid(int uid) {
        // isViewBound compares this with targetRemoteUid in RTC-main modes.
        mainRemoteUid = uid;
    }

    public void resetRemoteVideoSetup() {
        mainRemoteUid = 0;
    }

    public void clearTargetUids() {
        targetRemoteUid = 0;
        dstTargetRemoteUid = 0;
        mainRemoteUid = 0;
    }

    public boolean isInGame() {
        return inGame;
    }

    // MARK: - 视图绑定

    public void onVideoViewCreated(VideoView videoView) {
        Logger.info("PKV2-I: [PlayerManager] 📺 VideoView已创建 - viewId: " + videoView.getViewId() + ", playMode: " + currentPlayMode);
        currentVideoView = videoView;
        // With mode 0 the view is stored but left unconfigured until a setPlayMode call reaches
        // it.
        if (currentPlayMode != 0) {
            videoView.setPlayMode(currentPlayMode);
            syncViewBinding();
        }
    }

    public void unbindVideoView(VideoView videoView) {
        // Identity check, so a late unbind from an older view does not clear a newer one.
        if (currentVideoView == videoView) {
            Logger.info("PKV2-I: [PlayerManager] 📺 解绑VideoView - viewId: " + videoView.getViewId());
            currentVideoView = null;
        }
    }

    public VideoView getVideoView() {
        return currentVideoView;
    }

    public VideoViewManager getVideoSlotManager() {
        return VideoViewManager.getInstance();
    }

    /**
     * 视图已绑定：有 VideoView、槽位就绪，且 RTC 主频道的远程视频已设置到目标 UID
     */
    public boolean isViewBound() {
        VideoViewManager viewManager = VideoViewManager.getInstance();
        // The UID check applies only in modes 1, 3 and 4: mainRemoteUid 0 after rebuildVideoCanvas
        // with a target of 1002 counts as not bound, while RTMP-main modes skip it.
        return currentVideoView != null && viewManager != null && viewManager.checkViewBindings()
                && (!isMainRtc(currentPlayMode) || mainRemoteUid == targetRemoteUid);
    }

    /**
     * 同步视图绑定：修复槽位并把主/副频道的视频重新绑定到当前槽位
     */
    public void syncViewBinding() {
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (currentVideoView == null || viewManager == null) {
            Logger.warn("PKV2-BINDMGR: [PlayerManager] 无VideoView，跳过视图绑定同步");
            return;
        }
        // Slots are repaired first so the rebinds below find valid views.
        viewManager.ensureViewBindings();
        onSlotSurfaceAvailable(true, "sync");
        onSlotSurfaceAvailable(false, "sync");
    }

    /**
     * 槽位 Surface 可用：把该频道的视频（RTC 画布或 RTMP 播放器）绑定到槽位
     */
    public void onSlotSurfaceAvailable(boolean isMain, String slotId) {
        int mode = currentPlayMode;
        Logger.info("PKV2-I: [PlayerManager] 槽位Surface可用 - slotId: " + slotId + ", isMain: " + isMain + ", playMode: " + mode);
        // Main slot: modes 1, 3 and 4 set up RTC video, while 2, 5 and 6 rebind rtmp_player_1.
        // Secondary slot: modes 3 and 6 set up RTC once a positive secondary UID is known, while 4
        // and 5 rebind the secondary RTMP player. Anything else, such as mode 0, does nothing.
        if (isMain && isMainRtc(mode)) {
            setupRtcVideoOutput();
        } else if (isMain && isMainRtmp(mode)) {
            rebindRtmpPlayer(true);
        } else if (!isMain && (mode == 3 || mode == 6) && dstTargetRemoteUid > 0) {
            setupTargetRemoteVideo(dstTargetRemoteUid);
        } else if (!isMain && (mode == 4 || mode == 5)) {
            rebindRtmpPlayer(false);
        }
    }

    /**
     * 主频道加入后设置 RTC 视频输出：目标主播的远程视频绑定到主槽位
     */
    public void setupRtcVideoOutput() {
        // Without a positive target UID there is nothing to show, so only a log is written.
        if (targetRemoteUid > 0 && isMainRtc(currentPlayMode)) {
            setupRemoteVideo(targetRemoteUid);
        } else {
            Logger.info("PKV2-I: [PlayerManager] 跳过RTC视频输出 - targetUid: " + targetRemoteUid + ", playMode: " + currentPlayMode);
        }
    }

    /** 主频道远程视频绑定到主槽位 TextureView（主线程） */
    public void setupRemoteVideo(int uid) {
        runOnMain(() -> {
            VideoViewManager viewManager = VideoViewManager.getInstance();
            // The lookup runs inside the main-thread task; a missing manager passes a null view on
            // to ChannelManager.
            TextureView view = viewManager != null ? viewManager.getMainTextureView() : null;
            ChannelManager.getInstance().setupRemoteVideo(view, true, uid);
        });
    }

    /** 副频道远程视频绑定到副槽位 TextureView（主线程） */
    public void setupTargetRemoteVideo(int uid) {
        runOnMain(() -> {
            VideoViewManager viewManager = VideoViewManager.getInstance();
            TextureView view = viewManager != null ? viewManager.getValidSubSlot().getTextureView() : null;
            ChannelManager.getInstance().setupRemoteVideo(view, false, uid);
        });
    }

    /** 断网重连成功后重建主频道视频画布 */
    public void rebuildVideoCanvas(int uid) {
        Logger.info("🔄 [PlayerManager] 重连成功，重建视频画布 - uid: " + uid + ", targetUid: " + targetRemoteUid);
        // Forgets the earlier setup so isViewBound stays false until the target's video is set up
        // again.
        mainRemoteUid = 0;
        setupRtcVideoOutput();
    }

    /** 本地预览：本地视频绑定到主槽位 TextureView */
    public void setupLocalVideoForPreview(RtcEngine rtcEngine) {
        runOnMain(() -> {
            VideoViewManager viewManager = VideoViewManager.getInstance();
            TextureView view = viewManager != null ? viewManager.getMainTextureView() : null;
            if (rtcEngine == null || view == null) {
                Logger.warn("PKV2-W: [Preview] RtcEngine或TextureView为空，无法设置本地预览");
                return;
            }
            // Local video is drawn with uid 0 and hidden render mode on the main slot's
            // TextureView.
            int result = rtcEngine.setupLocalVideo(new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, 0));
            Logger.info("PKV2-I: [Preview] setupLocalVideo结果: " + result);
        });
    }

    public int refreshRtcRemoteVideo() {
        ChannelManager.getInstance().refreshRemoteVideoSubscriptions();
        // Counts setups scheduled, which may still be queued on the main thread; at most 2, and
        // only mode 3 passes both checks.
        int count = 0;
        if (isMainRtc(currentPlayMode) && targetRemoteUid > 0) {
            setupRemoteVideo(targetRemoteUid);
            count++;
        }
        if ((currentPlayMode == 3 || currentPlayMode == 6) && dstTargetRemoteUid > 0) {
            setupTargetRemoteVideo(dstTargetRemoteUid);
            count++;
        }
        return count;
    }

    // MARK: - RTMP 播放器

    public boolean isMainRtmpPlaying() {
        return rtmpPlayer != null && rtmpPlayer.isPlaying();
    }

    public boolean isRtmpPlayerActive(int index) {
        // Any index other than 1 selects rtmp_player_2.
        RtmpPlayerWrapper player = index == 1 ? rtmpPlayer : rtmpPlayer2;
        return player != null && player.isPlaying();
    }

    public void rebindRtmpPlayer(boolean isMain) {
        VideoView videoView = currentVideoView;
        if (videoView != null) {
            if (isMain) {
                rebindMainRtmpPlayerView(videoView.getMainCloudVideoView());
            } else {
                rebindSecondaryRtmpPlayerView(videoView.getSubCloudVideoView());
            }
        }
    }

    public void rebindMainRtmpPlayerView(TXCloudVideoView view) {
        // Limited to RTMP-main modes because in mode 4 rtmpPlayer carries the secondary stream and
        // must not move to the main view.
        if (rtmpPlayer != null && isMainRtmp(currentPlayMode)) {
            rtmpPlayer.updateVideoView(view);
        }
    }

    public void rebindSecondaryRtmpPlayerView(TXCloudVideoView view) {
        RtmpPlayerWrapper player = secondaryRtmp();
        if (player != null) {
            player.updateVideoView(view);
        }
    }

    public void muteAllRtmpAudio(boolean muted) {
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            player.setMuted(muted);
        }
    }

    /** 按 UID 静音对应的 RTMP 播放器：副频道目标 UID → 副播放器，否则主播放器 */
    public void muteRtmpAudioForUid(boolean muted, int uid) {
        // Only a nonzero UID equal to the secondary target reaches the secondary player; every
        // other UID, including 0, mutes rtmpPlayer.
        RtmpPlayerWrapper player = (uid == dstTargetRemoteUid && uid != 0) ? secondaryRtmp() : rtmpPlayer;
        if (player != null) {
            player.setMuted(muted);
        }
    }

    /** 断网：暂停 RTMP 播放器并保留最后一帧 */
    public int pauseAllRtmpPlayers() {
        int count = 0;
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            if (player.isPlaying()) {
                player.pause();
                // Only players that were playing are flagged, which limits what
                // resumeAllRtmpPlayers restarts.
                player.isPausedForNetworkSwitch = true;
                count++;
            }
        }
        return count;
    }

    /** 网络恢复：恢复断网时暂停的 RTMP 播放器 */
    public int resumeAllRtmpPlayers() {
        int count = 0;
        for (RtmpPlayerWrapper player : rtmpPlayers()) {
            // Counted only when resumeFromNetworkSwitch reports success.
            if (player.isPausedForNetworkSwitch && player.resumeFromNetworkSwitch()) {
                count++;
            }
        }
        return count;
    }

    /**
     * 在槽位的 TXCloudVideoView 上播放 RTMP（index 1 → rtmp_player_1，2 → rtmp_player_2）
     */
    public final int startRtmp(int index, String url, boolean isMain) {
        // Players are created on first use and then reused; their ids rtmp_player_1 and
        // rtmp_player_2 are the keys of playerErrors and getPlayerState.
        RtmpPlayerWrapper player = index == 1 ? rtmpPlayer : rtmpPlayer2;
        if (player == null) {
            player = new RtmpPlayerWrapper(context, "rtmp_player_" + index);
            if (index == 1) {
                rtmpPlayer = player;
            } else {
                rtmpPlayer2 = player;
            }
        }
        // Drops any earlier error so it is not mistaken for one from this start.
        playerErrors.remove(player.playerId);
        VideoView videoView = currentVideoView;
        TXCloudVideoView view = videoView == null ? null : isMain ? videoView.getMainCloudVideoView() : videoView.getSubCloudVideoView();
        // Binds only when the slot view differs from the one already bound; with no VideoView the
        // player starts without a new view.
        if (view != null && view != player.cloudVideoView) {
            player.bindVideoView(view);
        }
        player.startPlay(url);
        // Only errors recorded while startPlay runs are seen: an onPlayError with errorCode 7
        // during the call returns 7, while a later failure still yields 0 here.
        Map<String, Object> error = playerErrors.get(player.playerId); // 播放器报告的失败（onPlayError）
        return error != null ? (Integer) error.get("errorCode") : 0;
    }

    public final int secondaryRtmpIndex() {
        // Mode 4 has an RTC main, so its RTMP secondary uses the first player; all other modes use
        // the second.
        return currentPlayMode == 4 ? 1 : 2;
    }

    public final RtmpPlayerWrapper secondaryRtmp() {
        return secondaryRtmpIndex() == 1 ? rtmpPlayer : rtmpPlayer2;
    }

    public final List<RtmpPlayerWrapper> rtmpPlayers() {
        // A fresh list of the non-null players, so callers iterate over a snapshot while the
        // fields may be replaced.
        List<RtmpPlayerWrapper> players = new ArrayList<>();
        if (rtmpPlayer != null) players.add(rtmpPlayer);
        if (rtmpPlayer2 != null) players.add(rtmpPlayer2);
        return players;
    }

    // MARK: - PK 布局

    public Double getPkTop() {
        return pkTop;
    }

    public Double getPkHeight() {
        return pkHeight;
    }

    public Double getPkWidth() {
        return pkWidth;
    }

    public void cachePkLayout(Double pkTop, Double pkHeight, Double pkWidth) {
        this.pkTop = pkTop;
        this.pkHeight = pkHeight;
        this.pkWidth = pkWidth;
    }

    public void clearPkLayoutCache() {
        pkTop = null;
        pkHeight = null;
        pkWidth = null;
    }

    /**
     * PK 缩放因子：缓存的 PK 宽度相对半屏宽度（dp）的比例；无缓存为 null
     */
    public Double getScaleFactor() {
        // No cached width or no context yet gives null instead of a factor.
        if (pkWidth == null || context == null) {
            return null;
        }
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The reference is half the screen width in dp: widthPixels 1080 at density 3.0 gives 180
        // dp, so pkWidth 135 yields 0.75.
        return pkWidth / (metrics.widthPixels / 2.0 / metrics.density);
    }

    /**
     * 应用视频布局：PK 双屏（带缓存的 PK 参数）或单人全屏
     */
    public int applyVideoLayout(boolean usePKLayout, boolean forceUpdate) {
        VideoViewManager viewManager = VideoViewManager.getInstance();
        VideoView videoView = currentVideoView;
        if (viewManager == null || videoView == null) {
            Logger.warn("PKV2-W: [PlayerManager] 无VideoView，无法应用布局");
            // Returns 1 when the slot manager or VideoView is missing.
            return 1;
        }
        StreamMode mode = StreamMode.fromCode(currentPlayMode);
        if (usePKLayout) {
            // The cached values are passed as they are and are null when no PK layout has been
            // cached.
            videoView.getLayoutContainer().updateLayoutForPK(pkTop, pkHeight, pkWidth);
            viewManager.forcePKLayout(mode, forceUpdate);
        } else {
            viewManager.forceSingleLayout(mode, forceUpdate);
        }
        return 0;
    }

    public void forceRefreshFullScreen(boolean animate) {
        VideoViewManager viewManager = VideoViewManager.getInstance();
        if (viewManager != null) {
            // Slots and container are both switched to single layout; each step is skipped when
            // its object is missing.
            viewManager.forceSingleLayout(StreamMode.fromCode(currentPlayMode), true);
        }
        VideoView videoView = currentVideoView;
        if (videoView != null) {
            videoView.getLayoutContainer().setLayoutMode(PlayerLayoutContainer.LayoutMode.SINGLE, animate);
        }
    }

    // MARK: - 工具

    public static boolean isMainRtc(int mode) {
        // Main-channel RTC modes; isMainRtmp covers 2, 5 and 6, and 0, 7 and 8 fall in neither.
        return mode == 1 || mode == 3 || mode == 4;
    }

    public static boolean isMainRtmp(int mode) {
        return mode == 2 || mode == 5 || mode == 6;
    }

    public static int intOf(Object value) {
        // Any non-Number, including null, becomes 0; a Double 3.9 truncates to 3.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public final void runOnMain(Runnable runnable) {
        // On the main thread the task runs inline and is done when runOnMain returns; from other
        // threads it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
