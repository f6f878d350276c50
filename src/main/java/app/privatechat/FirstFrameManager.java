package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoView;
import app.player.VideoViewManager;
import app.player.VideoViewSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * First frame manager
 * - Track first-frame count
 * - Determine playback mode
 * - Notify when all first frames arrive
 * - Trigger pending layout checks
 */
public class FirstFrameManager {
    public static final Object lock = new Object();
    public static volatile FirstFrameManager instance;

    // Track first-frame information
    public final Map<String, FrameInfo> receivedFrames = new ConcurrentHashMap<>();
    /**
     * This holds the same keys as receivedFrames, each with its frame's timestamp. It is used for
     * delay math.
     */
    public final Map<String, Long> frameTimes = new ConcurrentHashMap<>();

    // Cached first frames (events deferred during animation)
    public final Map<String, FrameInfo> cachedFrames = new ConcurrentHashMap<>();

    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public EventManager eventSender;

    // Current playback mode
    public volatile boolean isDualChannel = false;
    /**
     * 0 means no mode. Values 1 to 6 are named by getPlayModeName().
     */
    public volatile int playMode = 0;

    // Animation state
    public volatile boolean isAnimating = false;

    // Frame info
    public static class FrameInfo {
        public final String source;
        public final int uid;
        public final String channelType;
        public final long timestamp;

        public FrameInfo(String source, int uid, String channelType, long timestamp) {
            this.source = source;
            this.uid = uid;
            this.channelType = channelType;
            this.timestamp = timestamp;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("source", source);
            map.put("uid", uid);
            map.put("channelType", channelType);
            map.put("timestamp", timestamp);
            return map;
        }
    }

    public FirstFrameManager() {
        Logger.debug("FirstFrameManager created");
    }

    public static FirstFrameManager getInstance() {
        // The instance field is volatile, which keeps this double-checked creation from exposing a
        // half-built object.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FirstFrameManager();
                }
            }
        }
        return instance;
    }

    public boolean initialize() {
        // Only one call succeeds until dispose() clears the flag.
        if (!initialized.compareAndSet(false, true)) {
            Logger.warn("FirstFrameManager already initialized");
            return false;
        }
        eventSender = EventManager.getInstance();
        Logger.info("FirstFrameManager initialized");
        return true;
    }

    /**
     * Handle a first-frame callback
     */
    public void onFirstFrame(String source, int uid, String channelType) {
        try {
            // 🚨🔧 Sync the latest PlayerManager state to prevent timing issues
            int actualMode = getRealtimePlayMode();
            // The mode is synced first so isDualChannel and the expected frame count agree with
            // PlayerManager for the rest of this call.
            if (actualMode != playMode) {
                Logger.warn("🚨🔧 [首帧模式同步] 检测到模式不一致，立即同步: 缓存=" + playMode + " → 实时=" + actualMode);
                playMode = actualMode;
                isDualChannel = isDualChannelMode(actualMode);
            }
            
            Logger.info("FirstFrameManager.handleFirstFrame - source: " + source + 
                        ", uid: " + uid + ", channelType: " + channelType +
                        ", currentPlayMode: " + playMode + " (" + getPlayModeName(playMode) + ")");

            // PKV2-FIX: Binding-state guard for dual-player layouts
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null && !pm.isViewBound()) {
                Logger.warn("PKV2-BINDMGR: [FirstFrameManager] ⚠️ 首帧到达时检测到视图未绑定，执行修复");
                // Force-sync binding
                new Handler(Looper.getMainLooper()).post(pm::syncViewBinding);
            }

            // A key looks like "secondary_42". A repeated first frame for the same channelType and
            // uid overwrites its entry and does not raise the count.
            String key = frameKey(channelType, uid);
            // The timestamp is taken at arrival. A frame cached during animation keeps this time,
            // so delays measure arrival spread, not dispatch time.
            FrameInfo frameInfo = new FrameInfo(source, uid, channelType, System.currentTimeMillis());

            // 🚨🔧 First check whether an animation is running
            synchronized (cachedFrames) { // 与setAnimating同步：动画结束时要么看到这一帧已缓存，要么这里看到动画已结束
                if (isAnimating) {
                    // During animation, cache first-frame events and do not send immediately
                    cachedFrames.put(key, frameInfo);
                    Logger.info("📹 FirstFrameManager: Cached first frame during animation - " + key);
                    return;
                }
            }

            // The frame is stored before building the payload, so firstFrameCount and
            // hasAllFirstFrames include this frame.
            receivedFrames.put(key, frameInfo);
            frameTimes.put(key, frameInfo.timestamp);

            Logger.info("📹 FirstFrameManager: Received first frame - " + key + " (Total: " + receivedFrames.size() + ")");
            
            Map<String, Object> eventData = buildEventData(frameInfo);
            dispatchFirstFrame(eventData);

        } catch (Exception e) {
            Logger.error("Error handling first frame", e);
        }
    }

    /**
     * Build the map key for a frame
     */
    public final String frameKey(String channelType, int uid) {
        return channelType + "_" + uid;
    }

    /**
     * Build event payload
     */
    public final Map<String, Object> buildEventData(FrameInfo frameInfo) {
        Map<String, Object> eventData = new HashMap<>(frameInfo.toMap());
        
        // 🚨🔧 Prefer the live mode read directly from PlayerManager
        int realtimePlayMode = getRealtimePlayMode();
        eventData.put("playMode", realtimePlayMode);
        eventData.put("playModeString", getPlayModeName(realtimePlayMode));
        
        // 🚨🔧 If the live mode does not match the cached value, update the cache
        if (realtimePlayMode != playMode) {
            Logger.warn("🚨 FirstFrameManager播放模式不一致 - 缓存: " + 
                        playMode + ", 实时: " + realtimePlayMode + ", 使用实时值");
            playMode = realtimePlayMode;
            isDualChannel = isDualChannelMode(realtimePlayMode);
        }

        // 🚨🔧 Robust PK layout detection - consider both playback mode and actual layout state
        boolean isRealDualChannel = isDualChannel || isPkLayoutActive();
        
        // 🚨🔧 Special handling when the sub channel reports its first frame
        if (!isRealDualChannel && "secondary".equals(frameInfo.channelType)) {
            Logger.warn("🚨 检测到副频道首帧但shouldUsePKPosition=false！尝试修正");
            // 尝试重新检测PlayerManager状态
            try {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null) {
                    // 检查是否真的有第二个RTC流存在
                    boolean hasSecondRTCStream = pm.isSecondaryChannelActive(); // 检查第二个RTC流是否活跃
                    if (hasSecondRTCStream) {
                        isRealDualChannel = true;
                        Logger.info("✅ 副频道首帧修正：检测到副频道处于活跃状态，强制使用PK位置");
                    }
                }
            } catch (Exception e) {
                Logger.warn("获取PlayerManager失败: " + e.getMessage());
            }
        }
        
        if (isRealDualChannel) {
            eventData.put("isDualChannel", true);
            // 🚨🔧 Set position based on channelType
            if ("main".equals(frameInfo.channelType)) {
                eventData.put("position", "left");
                Logger.info("PKV2-I: [FirstFrameManager] 主频道首帧，设置position为left（PK模式）");
            } else {
                eventData.put("position", "right");
                Logger.info("PKV2-I: [FirstFrameManager] 副频道首帧，设置position为right（PK模式）");
            }
            eventData.put("hasAllFirstFrames", hasAllFirstFrames());
            eventData.put("firstFrameCount", receivedFrames.size());
            eventData.put("expectedFrameCount", getExpectedFrameCount());
            
            Long minTime = getMinFrameTime();
            if (minTime != null) {
                // For example, frames at 1000 and 1350 ms give 0 for the first and 350 for the
                // second.
                eventData.put("dualChannelDelay", frameInfo.timestamp - minTime);
            }
        } else {
            // In the single path the counts are fixed at 1 and do not depend on receivedFrames.
            eventData.put("isDualChannel", false);
            eventData.put("position", "single");
            eventData.put("hasAllFirstFrames", true);
            eventData.put("firstFrameCount", 1);
            eventData.put("expectedFrameCount", 1);
        }
        
        // Debug firstFrame event payload
        Logger.info("FirstFrameManager.buildEventData - 最终数据: " + eventData);

        return eventData;
    }

    /**
     * Check whether all expected first frames have arrived
     */
    public final boolean hasAllFirstFrames() {
        int expected = getExpectedFrameCount();
        int received = receivedFrames.size();
        // The check uses >= so extra distinct keys still count as complete. receivedFrames only
        // shrinks through reset() or clearFramesOnly().
        return received >= expected;
    }

    /**
     * Get the expected number of frames
     */
    public final int getExpectedFrameCount() {
        // Dual-channel modes expect 2 first frames
        if (playMode == 3 ||  // RTC_RTC
            playMode == 4 ||  // RTC_RTMP
            playMode == 5 ||  // RTMP_RTMP
            playMode == 6) {  // RTMP_RTC
            // Modes 3 to 6 are the same set that isDualChannelMode() accepts, so keep the two in
            // step.
            return 2;
        }
        return 1;
    }

    /**
     * Get the earliest first-frame time
     */
    public final Long getMinFrameTime() {
        // This returns null only when no times are stored. Inside buildEventData a time has always
        // just been put.
        return frameTimes.values().stream()
                .min(Long::compareTo)
                .orElse(null);
    }

    /**
     * 🚨🔧 Get the realtime playback mode from PlayerManager
     */
    public final int getRealtimePlayMode() {
        try {
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null) {
                int realtimeMode = pm.getPlayMode();
                Logger.debug("FirstFrameManager: 获取实时播放模式 - " + realtimeMode);
                return realtimeMode;
            } else {
                Logger.warn("FirstFrameManager: PlayerManager为null，使用缓存模式 - " + playMode);
                return playMode;
            }
        } catch (Exception e) {
            Logger.error("FirstFrameManager: 获取实时播放模式失败，使用缓存模式 - " + playMode, e);
            return playMode;
        }
    }

    /**
     * Get the playback mode name
     */
    public final String getPlayModeName(int mode) {
        switch (mode) {
            case 1: return "SINGLE_RTC";
            case 2: return "SINGLE_RTMP";
            case 3: return "RTC_RTC";
            case 4: return "RTC_RTMP";
            case 5: return "RTMP_RTMP";
            case 6: return "RTMP_RTC";
            default: return "UNKNOWN";
        }
    }

    /**
     * Dispatch a first-frame event
     */
    public final void dispatchFirstFrame(Map<String, Object> data) {
        // Send via EventManager
        eventSender.dispatchEvent("firstFrame", data);

        // 🚨🔧 Notify VideoViewSlot that first frame arrived
        notifyVideoSlot(data);

        // 🚨🔧 Trigger deferred layout check flow
        try {
            PlayerLayoutContainer layoutContainer = PlayerLayoutContainer.getCurrentInstance();
            if (layoutContainer != null) {
                layoutContainer.checkPendingLayout();
                Logger.info("FirstFrameManager: 首帧回调触发pending布局检查");
            } else {
                Logger.warn("FirstFrameManager: 布局容器为null，无法触发pending布局");
            }
        } catch (Exception e) {
            Logger.error("FirstFrameManager: 触发pending布局异常", e);
        }

        // If all first frames have arrived, send an additional event
        if (isDualChannel && (Boolean) data.get("hasAllFirstFrames")) {
            Map<String, Object> completeData = new HashMap<>();
            completeData.put("allFirstFrames", getAllFrameData());
            completeData.put("totalDelay", getTotalDelay());
            completeData.put("playMode", playMode);
            eventSender.dispatchEvent("allFirstFramesReceived", completeData);
            Logger.info("🎉 FirstFrameManager: All first frames received for dual channel mode");
        }
    }

    /**
     * Release all state and the event sender
     */
    public void dispose() {
        // reset() must run while eventSender is still set, because it may send pending cached
        // frames through it.
        reset();
        initialized.set(false);
        eventSender = null;
        Logger.info("FirstFrameManager disposed");
    }

    /**
     * Getting a full list of frame data
     */
    public final Map<String, Object> getAllFrameData() {
        Map<String, Object> data = new HashMap<>();
        for (Map.Entry<String, FrameInfo> entry : receivedFrames.entrySet()) {
            data.put(entry.getKey(), entry.getValue().toMap());
        }
        return data;
    }

    /**
     * Getting the Total Delay
     */
    public final long getTotalDelay() {
        Long min = frameTimes.values().stream().min(Long::compareTo).orElse(0L);
        Long max = frameTimes.values().stream().max(Long::compareTo).orElse(0L);
        // With no frames both ends fall back to 0, giving a delay of 0. Frames at 1000 and 1350
        // give 350.
        return max - min;
    }

    /**
     * Check whether the mode is a dual-channel mode
     */
    public final boolean isDualChannelMode(int mode) {
        return mode == 3 ||  // RTC_RTC
               mode == 5 ||  // RTMP_RTMP
               mode == 4 ||  // RTC_RTMP
               mode == 6;    // RTMP_RTC
    }

    /**
     * PKV2-FIX: Check whether the PK layout is currently active
     * Check the layout state directly to decide whether dual-channel position logic should be used.
     */
    public final boolean isPkLayoutActive() {
        try {
            PlayerManager pm = PlayerManager.getInstance();
            if (pm != null) {
                VideoView videoView = pm.getVideoView();
                if (videoView != null) {
                    String layoutMode = videoView.getModeName();
                    boolean pkLayout = "PK_DUAL".equals(layoutMode);
                    if (pkLayout) {
                        Logger.info("PKV2-I: [FirstFrameManager] 检测到PK布局已激活，即使playMode=" + playMode);
                    }
                    return pkLayout;
                }
            }
        } catch (Exception e) {
            Logger.warn("PKV2-W: [FirstFrameManager] 无法获取布局模式: " + e.getMessage());
        }
        return false;
    }

    /**
     * Set the playback mode
     */
    public void setPlayMode(int mode) {
        // isDualChannel is always derived from playMode here, and every place that sets playMode
        // does the same.
        this.playMode = mode;
        this.isDualChannel = isDualChannelMode(mode);
        Logger.debug("FirstFrameManager: PlayMode set to " + mode + ", isDualChannel=" + isDualChannel);
    }

    /**
     * 🚨 Notify VideoViewSlot that the first frame has arrived
     * 🚨🔧 Use live mode and prefer the secondary slot for dual-channel/right layouts
     */
    public final void notifyVideoSlot(Map<String, Object> data) {
        try {
            // Use getOrCreate to ensure the instance exists
            VideoViewManager manager = VideoViewManager.getOrCreate(null);
            if (manager == null) {
                Logger.warn("FirstFrameManager: VideoViewManager 为 null，无法通知首帧");
                return;
            }

            String channelType = (String) data.get("channelType");
            String position = (String) data.get("position");
            
            // 🚨🔧 Use the latest playback mode instead of the cached value
            int liveMode = getRealtimePlayMode();
            
            Logger.info("FirstFrameManager: 通知 VideoViewSlot 首帧到达 - channelType: " + channelType + ", position: " + position + ", playMode: " + liveMode);

            VideoViewSlot slot;
            // Modes 0, 1 (SINGLE_RTC) and 2 (SINGLE_RTMP) are single-channel
            if (liveMode == 1 || liveMode == 2 || liveMode == 0) {  // SINGLE_RTC, SINGLE_RTMP, or none
                // Single-channel mode must always notify the main slot
                Logger.info("FirstFrameManager: 单播模式(playMode=" + liveMode + ")，强制通知主槽位首帧");
                slot = manager.getMainSlot();
                if (slot != null) {
                    slot.onFirstFrameReceived();
                    Logger.info("FirstFrameManager: ✅ 单播模式已通知主槽位首帧到达");
                } else {
                    Logger.warn("FirstFrameManager: ⚠️ 单播模式下主槽位为null，无法通知首帧");
                }
                return;
            }

            // 🚨🔧 For secondary channel or right layout position, use getValidSubSlot
            if ("secondary".equals(channelType) || "right".equals(position)) {
                slot = manager.getValidSubSlot();  // 🚨 使用智能查找方法
                if (slot != null) {
                    slot.onFirstFrameReceived();
                    Logger.info("FirstFrameManager: 已通知副槽位首帧到达 (channelType=" + channelType + ", position=" + position + ")");
                    
                    // 🚨🔧 Apply any deferred PK layout state after the first frame arrives
                    manager.applyPendingPkLayout();
                    Logger.info("PKV2-FIX: [FirstFrameManager] ✅ 已检查并应用延迟的PK布局（如果有）");
                } else {
                    Logger.warn("FirstFrameManager: 副槽位为null，无法通知首帧 (使用getCurrentSubSlotForPK)");
                }
            } else {
                slot = manager.getMainSlot();
                if (slot != null) {
                    slot.onFirstFrameReceived();
                    Logger.info("FirstFrameManager: 已通知主槽位首帧到达");
                }
            }
        } catch (Exception e) {
            Logger.error("FirstFrameManager: 通知 VideoViewSlot 首帧异常", e);
        }
    }

    /**
     * Reset frame tracking data without changing playback mode.
     */
    public void clearFramesOnly() {
        // 🚨🔧 [防护] 检查是否有未分发的缓存首帧
        if (!cachedFrames.isEmpty()) {
            Logger.warn("[clearFramesOnly防护] 检测到 " + cachedFrames.size() + 
                    " 个未分发的缓存首帧，先分发再清空");
            // Cached frames are sent before the maps are cleared so their events are not lost.
            // Their entries in receivedFrames are then cleared right away.
            dispatchCachedFrames();
        }
        
        receivedFrames.clear();
        frameTimes.clear();
        cachedFrames.clear();
        // 🚨🔧 重置 isAnimating，确保下次流切换时首帧事件不被缓存
        isAnimating = false;
        Logger.debug("FirstFrameManager: Cleared frames only (isAnimating reset to false), keeping playMode=" + playMode);
    }

    /**
     * Reset all state
     */
    public void resetFrames() {
        reset();
    }

    public void reset() {
        // 🚨🔧 [防护] 检查是否有未分发的缓存首帧
        if (!cachedFrames.isEmpty()) {
            Logger.warn("[reset防护] 检测到 " + cachedFrames.size() + 
                    " 个未分发的缓存首帧，先分发再清空");
            dispatchCachedFrames();
        }
        
        receivedFrames.clear();
        frameTimes.clear();
        cachedFrames.clear();
        isDualChannel = false;
        playMode = 0;
        // 🚨 Reset animation state
        isAnimating = false;
        Logger.debug("FirstFrameManager: Reset completed - all states cleared");
    }

    /**
     * Set animation state
     */
    public void setAnimating(boolean animating) {
        Logger.info("🎬 FirstFrameManager.setAnimating called: " + isAnimating + " -> " + animating);
        Logger.info("🎬 当前缓存首帧数量: " + cachedFrames.size());
        Logger.info("🎬 当前线程: " + Thread.currentThread().getName());

        synchronized (cachedFrames) {
            isAnimating = animating;
        }
        Logger.debug("FirstFrameManager: Animation state set to " + animating);

        // Dispatch cached first-frame events when the animation ends
        // 🚨🔧 使用 post() 异步执行，不阻塞动画完成
        if (!animating) {
            // The size is read after the flag is cleared. Any frame cached before that write is
            // counted here, and later frames skip the cache.
            int cachedCount = cachedFrames.size();
            if (cachedCount > 0) {
                Logger.info("动画结束，检测到 " + cachedCount + " 个缓存首帧，立即同步分发");

                // 🚨🔧 动画结束后在主线程分发缓存首帧
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!cachedFrames.isEmpty()) {
                        Logger.info("同步分发缓存首帧（已无延迟）");
                        dispatchCachedFrames();
                    } else {
                        Logger.warn("⚠️ 分发时缓存已清空（可能被reset处理）");
                    }
                });
            } else {
                Logger.info("✅ 动画结束，无缓存首帧需要分发");
            }
        }
    }

    /**
     * Process cached first-frame events.
     *
     * The during-animation events were cached by onFirstFrame() without dispatching.
     * Now dispatch them directly.
     */
    public final void dispatchCachedFrames() {
        Logger.info("🎬 FirstFrameManager: Processing " + cachedFrames.size() + " cached first frames");

        // 🚨🔧 遍历缓存的首帧事件并分发，使用最新构建的 data
        int count = 0;
        // Iterating a ConcurrentHashMap is weakly consistent. Frames cached during the loop may or
        // may not be visited here.
        for (Map.Entry<String, FrameInfo> entry : cachedFrames.entrySet()) {
            String key = entry.getKey();
            FrameInfo frameInfo = entry.getValue();
            cachedFrames.remove(key, frameInfo); // 只移出已分发的这一帧：分发期间新缓存的首帧留待下次分发
            count++;

            Logger.info("🎬 处理缓存首帧 #" + count + " - key: " + key + ", uid: " + frameInfo.uid);

            // 转入正常处理流程 - 重新添加到receivedFrames中
            receivedFrames.put(key, frameInfo);
            frameTimes.put(key, frameInfo.timestamp);

            // 🚨🔧 重新构建 eventData，使其在动画结束后才获取实时状态
            Map<String, Object> data = buildEventData(frameInfo);
            Logger.info("🎬 分发缓存首帧事件 - uid: " + frameInfo.uid + ", channelType: " + frameInfo.channelType);
            dispatchFirstFrame(data);
        }

        Logger.info("✅ 缓存首帧处理完成，已分发 " + count + " 个事件");
    }
}
