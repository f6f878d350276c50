/*
 * Declares the eleven RTC events a view receives, each matching the engine handler callback of the
 * same name and arguments that AppHolder forwards. The default unregister removes the handler it
 * is given from AppHolder's shared list, which need not be the object it is called on.
 */
package rtc;

import core.AppHolder;

import io.agora.rtc2.IRtcEngineEventHandler;

/**
 * 一个视图要收的 RTC 回调；AppHolder 把引擎的事件转给登记的每一个
 */
public interface RtcCallbacks {
    void onUserJoined(int uid, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onUserOffline(int uid, int reason);

    void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onTokenPrivilegeWillExpire(String token);

    void onError(int err);

    void onChannelMediaRelayStateChanged(int state, int code);

    void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed);

    void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    // 注销：不再收 RTC 回调
    default void unregister(RtcCallbacks handler) {
        AppHolder.getInstance().removeHandler(handler);
    }
}
