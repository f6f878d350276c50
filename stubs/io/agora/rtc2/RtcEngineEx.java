// 替身（stand-in）：声网 Agora RTC SDK 的 RtcEngineEx（多频道：joinChannelEx 等按 RtcConnection 操作的方法）。
// joinChannelEx / leaveChannelEx 回调的是随 joinChannelEx 传入的那个 handler。
package io.agora.rtc2;

import android.content.Context;

import io.agora.rtc2.video.VideoCanvas;

public class RtcEngineEx extends RtcEngine {
    RtcEngineEx(Context context, String appId) {
        super(context, appId);
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
        if (connection == null || handler == null) return -Constants.ERR_INVALID_ARGUMENT;
        return join(token, connection.channelId, connection.localUid, options, handler);
    }

    public int leaveChannelEx(RtcConnection connection) {
        if (connection == null) return -Constants.ERR_INVALID_ARGUMENT;
        Channel channel = connection.channelId != null ? channels.get(connection.channelId) : null;
        if (channel != null && channel.handler != null) {
            channels.remove(connection.channelId);
            IRtcEngineEventHandler.RtcStats stats = statsOf(channel);
            post(() -> channel.handler.onLeaveChannel(stats));
        }
        return Constants.ERR_OK;
    }

    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        if (connection == null) return -Constants.ERR_INVALID_ARGUMENT;
        // The connection is only checked for null and then ignored, unlike Agora's SDK, which
        // binds the view to that connection's channel.
        return setupRemoteVideo(canvas);
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        if (connection == null) return -Constants.ERR_INVALID_ARGUMENT;
        // Mutes across all channels rather than only within the given connection, unlike Agora's
        // SDK.
        return mute(mutedAudioUids, uid, muted);
    }

    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
        if (connection == null) return -Constants.ERR_INVALID_ARGUMENT;
        return mute(mutedVideoUids, uid, muted);
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        Channel channel = connection != null && connection.channelId != null ? channels.get(connection.channelId) : null;
        if (channel == null) return -Constants.ERR_INVALID_STATE;
        channel.allRemoteAudioMuted = muted;
        return Constants.ERR_OK;
    }
}
