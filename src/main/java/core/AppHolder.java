/*
 * Keeps one process-wide instance that owns a single RTC engine event handler and a list of
 * registered RtcCallbacks. An engine given getRtcEventHandler() reports to that handler, and it
 * passes each event, with its arguments unchanged, to every registered callback in registration
 * order. Views join and leave this fan-out through addHandler and removeHandler. The application
 * context is looked up through SuperLiveKit on every call rather than stored.
 */
package core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.agora.rtc2.IRtcEngineEventHandler;
import player.SuperLiveKit;
import rtc.RtcCallbacks;

/**
 * 应用级持有者：全局上下文（插件 SuperLiveKit 的）与 RTC 事件分发——引擎只有一个事件处理器，
 * 它把每个回调转给登记的各个视图（远端音频状态即 onRemoteAudioStateChanged，远端首帧即 onFirstRemoteVideoFrame）
 */
public class AppHolder {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static final AppHolder INSTANCE = new AppHolder();
    /**
     * Copy-on-write list, so each dispatch loop below iterates a snapshot. A handler that
     * registers or unregisters from inside a callback causes no ConcurrentModificationException
     * and only changes who receives later events. Duplicates are kept, so a handler added twice
     * receives every event twice.
     */
    private final List<RtcCallbacks> handlers = new CopyOnWriteArrayList<>();

    /**
     * One handler for the whole process. Every override only loops over the handlers and passes
     * its arguments through, so no event is filtered, transformed or reordered here.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onUserJoined(int uid, int elapsed) {
            for (RtcCallbacks h : handlers) h.onUserJoined(uid, elapsed);
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (RtcCallbacks h : handlers) h.onJoinChannelSuccess(channel, uid, elapsed);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            for (RtcCallbacks h : handlers) h.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (RtcCallbacks h : handlers) h.onUserOffline(uid, reason);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            for (RtcCallbacks h : handlers) h.onLeaveChannel(stats);
        }

        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            for (RtcCallbacks h : handlers) h.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            for (RtcCallbacks h : handlers) h.onTokenPrivilegeWillExpire(token);
        }

        @Override
        public void onError(int err) {
            for (RtcCallbacks h : handlers) h.onError(err);
        }

        @Override
        public void onChannelMediaRelayStateChanged(int state, int code) {
            for (RtcCallbacks h : handlers) h.onChannelMediaRelayStateChanged(state, code);
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            for (RtcCallbacks h : handlers) h.onFirstRemoteVideoFrame(uid, width, height, elapsed);
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            for (RtcCallbacks h : handlers) h.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    };

    public static AppHolder getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        // Returns null while SuperLiveKit has no instance, so callers must handle a missing
        // context.
        return SuperLiveKit.getInstance() != null ? SuperLiveKit.getInstance().getContext() : null;
    }

    public void addHandler(RtcCallbacks handler) {
        handlers.add(handler);
    }

    public void removeHandler(RtcCallbacks handler) {
        // List.remove drops only the first matching entry, so a handler added twice needs two
        // removals; removing one that was never added does nothing.
        handlers.remove(handler);
    }

    public IRtcEngineEventHandler getRtcEventHandler() {
        return rtcEventHandler;
    }
}
