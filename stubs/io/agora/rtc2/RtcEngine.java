// 替身（stand-in）：声网 Agora RTC SDK 的 RtcEngine。只有代码调用的成员；记下被设置的状态（频道、角色、静音、画布、
// 编码参数、预览、外放、转发、CDN 直推），对所请求的操作像 SDK 一样在后台线程回调已注册的 handler
// （joinChannel → onJoinChannelSuccess，leaveChannel → onLeaveChannel，转发 → onChannelMediaRelayStateChanged）。
// 远端用户的事件（onUserJoined、首帧、onUserOffline…）由宿主脚本或测试经 handlers() 送给代码注册的 handler；
// current() 是活着的引擎，测试可读回它的状态。
package io.agora.rtc2;

import android.content.Context;

import io.agora.rtc2.video.ChannelMediaRelayConfiguration;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RtcEngine {
    private static RtcEngineEx instance;

    /** 一个已加入的频道（主频道的 handler 为 null：回调发给引擎创建时注册的 handler）。 */
    public static class Channel {
        public final String channelId;
        public final int uid;
        public String token;
        public ChannelMediaOptions options;
        public final IRtcEngineEventHandler handler;
        public final long joinedAt = System.currentTimeMillis();
        public boolean allRemoteAudioMuted;

        Channel(String channelId, int uid, String token, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
            this.channelId = channelId;
            this.uid = uid != 0 ? uid : ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
            this.token = token;
            this.options = options;
            this.handler = handler;
        }
    }

    public final Context context;
    public final String appId;
    public final List<IRtcEngineEventHandler> mainHandlers = new CopyOnWriteArrayList<>();
    public final Map<String, Channel> channels = new ConcurrentHashMap<>();
    public volatile String mainChannelId;
    public int channelProfile;
    public int clientRole = Constants.CLIENT_ROLE_AUDIENCE;
    public ClientRoleOptions clientRoleOptions;
    public boolean videoEnabled, audioEnabled, localVideoEnabled = true, localAudioEnabled = true;
    public boolean localVideoMuted, localAudioMuted, allRemoteAudioMuted, allRemoteVideoMuted;
    public final Set<Integer> mutedAudioUids = ConcurrentHashMap.newKeySet();
    public final Set<Integer> mutedVideoUids = ConcurrentHashMap.newKeySet();
    public volatile VideoCanvas localCanvas;
    public final Map<Integer, VideoCanvas> remoteCanvases = new ConcurrentHashMap<>();
    public VideoEncoderConfiguration encoderConfiguration, cdnEncoderConfiguration;
    public boolean previewing, frontCamera = true, speakerphone, defaultToSpeakerphone, inEarMonitoring;
    public int inEarMonitoringVolume = 100, recordingSignalVolume = 100;
    public String parameters;
    public Object videoFrameObserver;
    public volatile ChannelMediaRelayConfiguration mediaRelay;
    public volatile String cdnUrl;
    private IDirectCdnStreamingEventHandler cdnHandler;
    final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-rtc-callback");
        t.setDaemon(true);
        return t;
    });

    RtcEngine(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mAppId == null || config.mAppId.isEmpty()) {
            throw new Exception("RtcEngine.create: invalid appId");
        }
        if (instance == null) {
            instance = new RtcEngineEx(config.mContext, config.mAppId);
        }
        if (config.mEventHandler != null) {
            instance.mainHandlers.add(config.mEventHandler);
        }
        return instance;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = context;
        config.mAppId = appId;
        config.mEventHandler = handler;
        return create(config);
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.callbacks.shutdownNow();
            instance = null;
        }
    }

    public static String getSdkVersion() {
        // This stub returns fixed text, while Agora's getSdkVersion returns the version of the
        // loaded SDK.
        return "stand-in";
    }

    /** 活着的引擎（没有则为 null）。 */
    public static synchronized RtcEngineEx current() {
        return instance;
    }

    /** 活着的引擎注册的 handler：先是创建时的，再是各 joinChannelEx 的。 */
    public static synchronized List<IRtcEngineEventHandler> handlers() {
        List<IRtcEngineEventHandler> list = new ArrayList<>();
        if (instance != null) {
            list.addAll(instance.mainHandlers);
            for (Channel c : instance.channels.values()) {
                if (c.handler != null) list.add(c.handler);
            }
        }
        return list;
    }

    void post(Runnable callback) {
        try {
            callbacks.execute(callback);
        } catch (RejectedExecutionException ignored) {
            // 引擎已销毁：SDK 不再回调
        }
    }

    void postToMain(java.util.function.Consumer<IRtcEngineEventHandler> callback) {
        post(() -> mainHandlers.forEach(callback));
    }

    static IRtcEngineEventHandler.RtcStats statsOf(Channel channel) {
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((System.currentTimeMillis() - channel.joinedAt) / 1000);
        // Always one user here, whereas the SDK's RtcStats.users reports how many users are in the
        // channel.
        stats.users = 1;
        return stats;
    }

    int join(String token, String channelId, int uid, ChannelMediaOptions options, IRtcEngineEventHandler handler) {
        if (channelId == null || channelId.isEmpty() || options == null) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        Channel channel = new Channel(channelId, uid, token, options, handler);
        if (channels.putIfAbsent(channelId, channel) != null) {
            return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        if (options.clientRoleType != null) {
            clientRole = options.clientRoleType;
        }
        // Every accepted join is followed at once by onJoinChannelSuccess, with no server or token
        // check. The SDK reports success only after connecting, and reports token errors instead.
        post(() -> {
            int elapsed = (int) (System.currentTimeMillis() - channel.joinedAt);
            if (handler != null) handler.onJoinChannelSuccess(channelId, channel.uid, elapsed);
            else mainHandlers.forEach(h -> h.onJoinChannelSuccess(channelId, channel.uid, elapsed));
        });
        return Constants.ERR_OK;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (mainChannelId != null) {
            return -Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        int result = join(token, channelId, uid, options, null);
        if (result == Constants.ERR_OK) {
            mainChannelId = channelId;
        }
        return result;
    }

    public int leaveChannel() {
        String channelId = mainChannelId;
        if (channelId != null) {
            mainChannelId = null;
            IRtcEngineEventHandler.RtcStats stats = statsOf(channels.remove(channelId));
            postToMain(h -> h.onLeaveChannel(stats));
        }
        return Constants.ERR_OK;
    }

    public int getConnectionState() {
        // This reports connected from the moment joinChannel is accepted; the SDK reports
        // connecting first and only then connected.
        return mainChannelId != null ? Constants.CONNECTION_STATE_CONNECTED : Constants.CONNECTION_STATE_DISCONNECTED;
    }

    public int renewToken(String token) {
        Channel main = mainChannelId != null ? channels.get(mainChannelId) : null;
        if (token == null || token.isEmpty()) return -Constants.ERR_INVALID_ARGUMENT;
        if (main == null) return -Constants.ERR_INVALID_STATE;
        main.token = token;
        return Constants.ERR_OK;
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        Channel main = mainChannelId != null ? channels.get(mainChannelId) : null;
        if (options == null) return -Constants.ERR_INVALID_ARGUMENT;
        if (main == null) return -Constants.ERR_INVALID_STATE;
        main.options = options;
        if (options.clientRoleType != null) clientRole = options.clientRoleType;
        return Constants.ERR_OK;
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return Constants.ERR_OK;
    }

    public int setClientRole(int role) {
        return setClientRole(role, null);
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        if (role != Constants.CLIENT_ROLE_BROADCASTER && role != Constants.CLIENT_ROLE_AUDIENCE) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        clientRole = role;
        clientRoleOptions = options;
        return Constants.ERR_OK;
    }

    public int enableVideo() {
        videoEnabled = true;
        return Constants.ERR_OK;
    }

    public int disableVideo() {
        videoEnabled = false;
        return Constants.ERR_OK;
    }

    public int enableAudio() {
        audioEnabled = true;
        return Constants.ERR_OK;
    }

    public int enableLocalVideo(boolean enabled) {
        localVideoEnabled = enabled;
        return Constants.ERR_OK;
    }

    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return Constants.ERR_OK;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return Constants.ERR_OK;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return Constants.ERR_OK;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        allRemoteAudioMuted = muted;
        return Constants.ERR_OK;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        allRemoteVideoMuted = muted;
        return Constants.ERR_OK;
    }

    static int mute(Set<Integer> uids, int uid, boolean muted) {
        if (muted) uids.add(uid);
        else uids.remove(uid);
        return Constants.ERR_OK;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return mute(mutedAudioUids, uid, muted);
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return mute(mutedVideoUids, uid, muted);
    }

    public int startPreview() {
        previewing = true;
        return Constants.ERR_OK;
    }

    public int stopPreview() {
        previewing = false;
        return Constants.ERR_OK;
    }

    /** 画布的 view 为 null 时解除该 uid 的绑定。 */
    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas == null) return -Constants.ERR_INVALID_ARGUMENT;
        if (canvas.view == null) remoteCanvases.remove(canvas.uid);
        else remoteCanvases.put(canvas.uid, canvas);
        return Constants.ERR_OK;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas != null && canvas.view != null ? canvas : null;
        return Constants.ERR_OK;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return Constants.ERR_OK;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        if (config == null) return -Constants.ERR_INVALID_ARGUMENT;
        encoderConfiguration = config;
        return Constants.ERR_OK;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean speaker) {
        defaultToSpeakerphone = speaker;
        return Constants.ERR_OK;
    }

    public int setEnableSpeakerphone(boolean speaker) {
        speakerphone = speaker;
        return Constants.ERR_OK;
    }

    public int setParameters(String parameters) {
        this.parameters = parameters;
        return Constants.ERR_OK;
    }

    public int adjustRecordingSignalVolume(int volume) {
        if (volume < 0 || volume > 400) return -Constants.ERR_INVALID_ARGUMENT;
        recordingSignalVolume = volume;
        return Constants.ERR_OK;
    }

    public int enableInEarMonitoring(boolean enabled) {
        inEarMonitoring = enabled;
        return Constants.ERR_OK;
    }

    public int setInEarMonitoringVolume(int volume) {
        if (volume < 0 || volume > 100) return -Constants.ERR_INVALID_ARGUMENT;
        inEarMonitoringVolume = volume;
        return Constants.ERR_OK;
    }

    public int registerVideoFrameObserver(Object observer) {
        videoFrameObserver = observer;
        return Constants.ERR_OK;
    }

    public int startChannelMediaRelay(ChannelMediaRelayConfiguration config) {
        if (config == null || config.srcInfo == null || config.destInfos.isEmpty()) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        mediaRelay = config;
        // Both states are posted at once and no connection is made; the SDK reports running only
        // after the relay to the destination channels is set up.
        postToMain(h -> h.onChannelMediaRelayStateChanged(Constants.RELAY_STATE_CONNECTING, Constants.RELAY_OK));
        postToMain(h -> h.onChannelMediaRelayStateChanged(Constants.RELAY_STATE_RUNNING, Constants.RELAY_OK));
        return Constants.ERR_OK;
    }

    public int stopChannelMediaRelay() {
        if (mediaRelay != null) {
            mediaRelay = null;
            postToMain(h -> h.onChannelMediaRelayStateChanged(Constants.RELAY_STATE_IDLE, Constants.RELAY_OK));
        }
        return Constants.ERR_OK;
    }

    public int setDirectCdnStreamingVideoConfiguration(VideoEncoderConfiguration config) {
        if (config == null) return -Constants.ERR_INVALID_ARGUMENT;
        cdnEncoderConfiguration = config;
        return Constants.ERR_OK;
    }

    public int startDirectCdnStreaming(IDirectCdnStreamingEventHandler handler, String url, DirectCdnStreamingMediaOptions options) {
        if (handler == null || url == null || url.isEmpty() || options == null) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        cdnHandler = handler;
        cdnUrl = url;
        // Running is reported at once without contacting the URL; the SDK reports running only
        // after the stream reaches the CDN, and reports a failure otherwise.
        post(() -> handler.onDirectCdnStreamingStateChanged(DirectCdnStreamingState.RUNNING, DirectCdnStreamingError.OK, url));
        return Constants.ERR_OK;
    }

    public int stopDirectCdnStreaming() {
        IDirectCdnStreamingEventHandler handler = cdnHandler;
        if (cdnUrl != null && handler != null) {
            String url = cdnUrl;
            cdnUrl = null;
            post(() -> handler.onDirectCdnStreamingStateChanged(DirectCdnStreamingState.STOPPED, DirectCdnStreamingError.OK, url));
        }
        return Constants.ERR_OK;
    }
}
