/*
 * Routes native events to in-process listeners and to Flutter through a MethodChannel, and is
 * reached as a singleton through getInstance. initialize must run before any event can reach
 * Flutter; it stores the channel and starts the FirstFrameManager. Every notify method builds a
 * map and passes it to dispatchEvent, which first calls the local listeners on the caller's thread
 * and then posts a MethodChannel call to the main thread through sendToFlutter. release raises the
 * volatile disposed flag, drops queued posts, clears listeners and references, and resets the
 * initialized state so initialize can run again.
 */
package app.privatechat;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件管理器
 * 负责异步回调到Flutter的桥接和事件分发
 * 职责：
 * 1. 事件接收和分发
 * 2. 异步事件到Flutter的桥接
 * 3. 一对多事件广播
 * 使用静态单例模式
 * 集成FirstFrameManager统一管理首帧加载状态
 */
public class EventManager  extends SingletonBase {
    
    // 禁用标志，确保异步回调不会在EventManager销毁后执行
    public volatile boolean disposed = false;
    
    // 事件监听器接口
    public interface EventListener {
        /**
         * Called on whatever thread calls dispatchEvent, not on the main thread; an exception
         * thrown here is logged and does not stop the other listeners.
         */
        void onEvent(String eventType, Object data);
    }
    
    // 事件监听器映射
    public final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();
    /**
     * Set by initialize and nulled by release; invokeFlutterMethod checks it again on the main
     * thread, so a release between posting and running drops the event.
     */
    public MethodChannel methodChannel;
    /**
     * Bound to the main looper, so every MethodChannel call posted through it runs on the Android
     * main thread, whichever thread dispatched the event.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 首帧功能由FirstFrameManager统一管理
    public FirstFrameManager firstFrameManager;
    /**
     * Delegates to SingletonBase.getOrCreate with the constructor as the factory.
     */
    public static EventManager getInstance() {
        return getOrCreate(EventManager.class, EventManager::new);
    }

    public EventManager() {
        Logger.debug("EventManager created");
    }

    
    /**
     * 获取FirstFrameManager实例
     * 用于访问首帧相关功能
     * 
     * @return FirstFrameManager实例
     */
    public FirstFrameManager getFirstFrameManager() {
        // Returns null before initialize and after release, so callers must check for null.
        return firstFrameManager;
    }
    
    /**
     * 初始化EventManager
     */
    public void initialize(MethodChannel channel) {
        // When tryInitialize refuses, nothing changes; a second initialize with a different
        // channel keeps the first channel until release resets the initialized state.
        if (!tryInitialize()) {
            return;
        }
        
        // 重置禁用标志
        disposed = false;
        
        // disposed is cleared just before this, so a manager that was released and then
        // initialized again can send to Flutter.
        this.methodChannel = channel;

        // 初始化FirstFrameManager
        firstFrameManager = FirstFrameManager.getInstance();
        firstFrameManager.initialize();
        
        Logger.info("EventManager initialized"); 
    }

    
    /**
     * 添加事件监听器
     * 
     * @param eventType 事件类型
     * @param listener 事件监听器
     */
    public void addListener(String eventType, EventListener listener) {
        if (listener == null) {
            Logger.warn("Cannot add null listener for event: " + eventType);
            return;
        }
        
        // computeIfAbsent on the ConcurrentHashMap creates each list only once, and
        // CopyOnWriteArrayList lets dispatchEvent iterate while other threads add or remove.
        // Duplicates are not filtered, so a listener added twice is called twice per event.
        listeners.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(listener);
        Logger.debug("Added listener for event: " + eventType);
    }
    
    /**
     * 移除事件监听器
     * 
     * @param eventType 事件类型
     * @param listener 事件监听器
     */
    public void removeListener(String eventType, EventListener listener) {
        List<EventListener> eventListeners = listeners.get(eventType);
        if (eventListeners != null) {
            // Removes only one occurrence of the listener, and the key is dropped once its list
            // becomes empty.
            eventListeners.remove(listener);
            if (eventListeners.isEmpty()) {
                listeners.remove(eventType);
            }
            Logger.debug("Removed listener for event: " + eventType);
        }
    }
    
    /**
     * 分发事件到监听器和Flutter端
     * 
     * @param eventType 事件类型
     * @param data 事件数据
     */
    public void dispatchEvent(String eventType, Object data) {
        Logger.debug("Dispatching event: " + eventType);
        
        // 分发到本地监听器
        List<EventListener> eventListeners = listeners.get(eventType);
        // With no local listeners the event is still forwarded to Flutter.
        if (eventListeners != null) {
            for (EventListener listener : eventListeners) {
                // Each listener gets its own try block, so one failing listener neither skips the
                // later ones nor blocks the Flutter send.
                try {
                    listener.onEvent(eventType, data);
                } catch (Exception e) {
                    Logger.error("Error in event listener", e);
                }
            }
        }
        
        // 发送到Flutter端
        sendToFlutter(eventType, data);
    }
    
    /**
     * 发送事件到Flutter端
     * 使用异步方式避免阻塞调用线程
     * 
     * @param eventType 事件类型
     * @param data 事件数据
     */
    public final void sendToFlutter(String eventType, Object data) {
        // Events sent after release are logged and dropped here, before anything is posted.
        if (disposed) {
            Logger.warn("\u274c [EventManager] EventManager\u5df2\u88ab\u6e05\u7406\uff0c\u8df3\u8fc7\u4e8b\u4ef6\u53d1\u9001: " + eventType);
            return;
        }
        
        if (!isInitialized() || methodChannel == null) {
            Logger.warn("Cannot dispatch to Flutter - not initialized");
            return;
        }
        
        // The lambda captures the channel as it was at posting time, while invokeFlutterMethod
        // also checks the live field.
        MethodChannel channel = methodChannel; // 保存引用
        
        // 使用handler.post()异步发送，避免阻塞调用线程
        mainHandler.post(() -> {
            invokeFlutterMethod(eventType, channel, data);
        });
    }
    
    /**
     * 释放事件管理器资源
     */
    public void release() {
        // disposed is raised before the pending posts are removed, so a post already running on
        // the main thread still sees the flag and returns. removeCallbacksAndMessages(null) clears
        // every post on this handler.
        Logger.info("\ud83e\uddf9 [EventManager] \u5f00\u59cb\u6e05\u7406EventManager");
        
        // 设置禁用标志，阻止新的异步任务
        disposed = true;
        
        // 移除所有pending的异步任务
        mainHandler.removeCallbacksAndMessages(null);
        Logger.info("\ud83e\uddf9 [EventManager] \u5df2\u79fb\u9664\u6240\u6709pending\u7684\u5f02\u6b65\u4efb\u52a1");
        
        // 清理所有监听器
        listeners.clear();
        Logger.info("\ud83e\uddf9 [EventManager] \u5df2\u6e05\u7406\u4e8b\u4ef6\u76d1\u542c\u5668");
        
        // 清理MethodChannel引用
        methodChannel = null;
        Logger.info("\ud83e\uddf9 [EventManager] \u5df2\u6e05\u7406methodChannel\u5f15\u7528");
        
        // 清理FirstFrameManager引用
        if (firstFrameManager != null) {
            // The FirstFrameManager is disposed as well, so notifyFirstFrame falls back to its
            // direct firstFrame event until the next initialize.
            firstFrameManager.dispose();
            firstFrameManager = null;
            Logger.info("\ud83e\uddf9 [EventManager] \u5df2\u6e05\u7406FirstFrameManager");
        }
        
        // 重置初始化状态
        initialized.set(false);
        
        Logger.info("\ud83e\uddf9 [EventManager] EventManager\u6e05\u7406\u5b8c\u6210");
    }
    
    /**
     * 调用Flutter的方法通道
     * 在主线程执行，执行前再次检查disposed状态
     * 
     * @param eventType 事件类型
     * @param channel Flutter方法通道
     * @param data 事件数据
     */
    public final void invokeFlutterMethod(String eventType, MethodChannel channel, Object data) {
        // This runs later on the main thread, so the checks from sendToFlutter are repeated here.
        try {
            // 异步执行时再次检查disposed
            if (disposed) {
                Logger.warn("\u274c [EventManager] EventManager\u5df2\u88ab\u6e05\u7406\uff08\u5f02\u6b65\u68c0\u67e5\uff09\uff0c\u8df3\u8fc7\u4e8b\u4ef6: " + eventType);
                return;
            }
            
            // 验证channel引用是否有效
            if (channel == null || methodChannel == null) {
                Logger.warn("\u274c [EventManager] methodChannel\u5df2\u88ab\u6e05\u7406\uff0c\u8df3\u8fc7\u4e8b\u4ef6\u53d1\u9001: " + eventType);
                return;
            }
            
            // 构建事件数据
            Map<String, Object> eventData = new HashMap<>();
            // Flutter receives the event type as the method name and this map as the argument. The
            // timestamp is taken when the main thread runs the post, not when dispatchEvent was
            // called.
            eventData.put("type", eventType);
            eventData.put("data", data);
            eventData.put("timestamp", System.currentTimeMillis());
            

            // App层直接调用Flutter方法
            
            channel.invokeMethod(eventType, eventData);

            Logger.debug("Event dispatched to Flutter: " + eventType);

        } catch (IllegalStateException e) {
            // 捕获Channel已销毁时的异常
            Logger.warn("\u274c [EventManager] Channel\u5df2\u9500\u6bc1\uff0c\u8df3\u8fc7\u4e8b\u4ef6: " + eventType + " - " + e.getMessage());
        } catch (Exception e) {
            // An IllegalStateException from the channel is logged as a warning; any other
            // exception is logged as an error. Neither reaches the caller.
            Logger.error("Error dispatching to Flutter", e);
        }
    }
    
    
    /**
     * Passes the uid to FirstFrameManager.setPlayMode, and does nothing when that manager is null.
     */
    public void notifyFirstFrameUid(int uid) {
        if (firstFrameManager != null) {
            firstFrameManager.setPlayMode(uid);
        }
    }
    
    
    
    
    
    /**
     * The payload reaches listeners and Flutter under the event name "userOffline".
     */
    public void notifyUserOffline(int uid, String channelId, int reason) {
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("channelId", channelId);
        data.put("reason", reason);
        dispatchEvent("userOffline", data);
    }
    
    
    /**
     * 处理首帧事件 - 转发到FirstFrameManager统一处理
     * 
     * @param viewType 视图类型 (本地视图、主要远程视图、次要远程视图)
     * @param uid 用户ID
     * @param playMode 播放模式
     */
    public void notifyFirstFrame(String viewType, int uid, String playMode) {
        // 根据视图类型确定发送者通道
        String senderChannel = "main";
        // Any viewType containing "secondary" or "dst" selects the secondary sender channel; for
        // example "dstRemote" gives "secondary" and "localView" gives "main". A null viewType
        // throws NullPointerException here.
        if (viewType.contains("secondary") || viewType.contains("dst")) {
            senderChannel = "secondary";
        }
        
        // playMode is only used on the fallback path, where no FirstFrameManager exists and a
        // "firstFrame" event is dispatched directly.
        if (firstFrameManager != null) {
            // 转发到FirstFrameManager统一处理
            firstFrameManager.onFirstFrame(viewType, uid, senderChannel);
        } else {
            // 如果FirstFrameManager未初始化，转发给Flutter（降级处理）
            Map<String, Object> data = new HashMap<>();
            data.put("uid", uid);
            data.put("source", viewType);
            data.put("playMode", playMode);
            data.put("timestamp", System.currentTimeMillis());
            dispatchEvent("firstFrame", data);
        }
    }
    
    /**
     * 处理频道加入成功事件
     */
    public void notifyJoinChannelSuccess(String channelType, String channelId, int uid) {
        // Only the exact string "main" gives joinChannelSuccess; any other value, null included,
        // gives joinDstChannelSuccess.
        Map<String, Object> data = new HashMap<>();
        data.put("channelType", channelType); // "main" or "secondary"
        data.put("channelId", channelId);
        data.put("uid", uid);
        data.put("timestamp", System.currentTimeMillis());
        
        // 根据频道类型发送不同的事件
        String eventName = "main".equals(channelType) ? "joinChannelSuccess" : "joinDstChannelSuccess";

        Logger.logData("SEND_TO_FLUTTER", data);

        dispatchEvent(eventName, data);

        // A second event, onChannelJoinedForUI, always follows the join event, so receivers see
        // the two events in that order for every join.
        notifyChannelJoinedForUI(channelId, uid);


    }
    
    /**
     * 处理重新加入频道成功事件（断网重连）
     */
    public void notifyRejoinChannelSuccess(String channelType, String channelId, int uid) {
        // Unlike notifyJoinChannelSuccess, one event name serves both channel types, isReconnect
        // marks the map, and no onChannelJoinedForUI event follows.
        Logger.info("\ud83d\udd04 Handling rejoin channel success (\u65ad\u7f51\u91cd\u8fde) - Type: " + channelType + 
                      ", Channel: " + channelId + ", UID: " + uid);
        
        Map<String, Object> data = new HashMap<>();
        data.put("channelType", channelType); // "main" or "secondary"
        data.put("channelId", channelId);
        data.put("uid", uid);
        data.put("isReconnect", true); // 标记为重连事件
        data.put("timestamp", System.currentTimeMillis());
        
        Logger.logData("SEND_TO_FLUTTER", data);
        dispatchEvent("rejoinChannelSuccess", data);

        
    }
    
    /**
     * 处理Token即将过期事件
     */
    public void notifyTokenWillExpire(String channelType, String channelId) {
        // The payload holds only the channel type and id, with no timestamp in the data map.
        Map<String, Object> data = new HashMap<>();
        data.put("channelType", channelType); // "main" or "secondary"
        data.put("channelId", channelId);
        dispatchEvent("tokenWillExpire", data);
    }
    
    /**
     * 处理用户加入事件
     */
    public void notifyUserJoined(int uid, String channelId) {
        // The payload reaches listeners and Flutter under the event name "userJoined".
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("channelId", channelId);
        dispatchEvent("userJoined", data);
    }

    /**
     * 特殊桥接：通知UI层频道加入完成
     * 用于确保UI层在频道加入成功后能够正确更新
     * 
     * @param channelId 频道ID
     * @param uid 用户ID
     */
    public void notifyChannelJoinedForUI(String channelId, int uid) {
        // Any exception from building the map, logging or dispatching is logged here and not
        // passed back to notifyJoinChannelSuccess.
        try {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("channelId", channelId);
            eventData.put("uid", uid);
            eventData.put("timestamp", System.currentTimeMillis());
             
            Logger.info("\ud83c\udfaf Dispatching channel joined UI update event");


            // 发送到Flutter UI层
            Logger.logData("SEND_TO_FLUTTER", eventData);
            dispatchEvent("onChannelJoinedForUI", eventData);


            
        } catch (Exception e) {
            Logger.error("Exception handling channel joined UI update", e);
        }
    }
    
    /**
     * 通知特效完成事件到Flutter
     * @param taskId 任务ID
     * @param effectType 特效类型
     */
    public void notifyEffectComplete(String taskId, String effectType) {
       
        
        // The payload reaches listeners and Flutter under "effectComplete", keyed by taskId and
        // effectType.
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId);
        data.put("effectType", effectType);
        dispatchEvent("effectComplete", data);
    }
    
    /**
     * 通知特效错误事件到Flutter
     * @param taskId 任务ID
     * @param effectType 特效类型
     * @param errorMessage 错误信息
     */
    public void notifyEffectError(String taskId, String effectType, String errorMessage) {

        
        // Carries the error text next to the same keys used by notifyEffectComplete, under
        // "effectError".
        Map<String, Object> data = new HashMap<>();
        data.put("taskId", taskId);
        data.put("effectType", effectType);
        data.put("errorMessage", errorMessage);
        dispatchEvent("effectError", data);
    }
    
    /**
     * 通知视图绑定完成事件到Flutter
     * 
     * @param playMode 新的播放模式
     * @param viewType 视图类型
     * @param containerInfo 容器信息 (可选)
     */
    public void notifyViewBindingComplete(int playMode, String viewType, Map<String, Object> containerInfo) {
        Logger.info("PKV2-I: [EventManager] \u5206\u53d1\u89c6\u56fe\u7ed1\u5b9a\u5b8c\u6210\u4e8b\u4ef6 - playMode: " + playMode + ", viewType: " + viewType);
        

        Map<String, Object> data = new HashMap<>();
        data.put("playMode", playMode);
        data.put("viewType", viewType);
        // A null containerInfo becomes an empty map, so receivers always find a map under this
        // key.
        data.put("containerInfo", containerInfo != null ? containerInfo : new HashMap<>());
        data.put("timestamp", System.currentTimeMillis());

        // The whole map is logged through its toString, containerInfo included.
        Logger.info("PKV2-I: [EventManager] \u89c6\u56fe\u7ed1\u5b9a\u5b8c\u6210\u4e8b\u4ef6\u6570\u636e: " + data);
        dispatchEvent("onViewBindingComplete", data);

    }

}
