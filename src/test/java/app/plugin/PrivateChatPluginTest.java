/*
 * Drives FlutterPlayerPlugin only through PluginHost method-channel calls, then checks three
 * things: the state recorded on RtcEngine.current() (channels, canvases, encoder settings, mute
 * flags), the events sent back to Flutter, and the texture and avatar views of platform view 1.
 * Every test starts from setUp, which attaches the plugin, creates the view and calls initialize,
 * so the engine and the view exist before any chat, preview or playback call. tearDown stops the
 * chat and disposes. Delayed work is advanced with host.idle. draw stands in for the first screen
 * pass, so surface listeners fire before canvas bindings are checked.
 */
package app.plugin;

import static example.PluginHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import com.example.flutter_player_kit_v2.service.RtmpPlaybackService;
import com.tencent.live2.impl.V2TXLivePlayerImpl;

import app.player.VideoView;
import app.privatechat.PlayerManager;
import example.PluginHost;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoEncoderConfiguration.MIRROR_MODE_TYPE;
import rtmp.RtmpPlayerWrapper;

/** 私聊、本地预览、音频、前后台与授权资源的作业，经 PluginHost、通道 flutter_player_kit_v2 与平台视图 1 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatPluginTest {
    private static final String CHANNEL = "flutter_player_kit_v2";
    /**
     * Host and plugin are new for each test, while PlayerManager, RtcEngine.current() and the
     * plugin's background flag are reached statically across tests.
     */
    private final PluginHost host = new PluginHost();
    private final FlutterPlayerPlugin plugin = new FlutterPlayerPlugin();
    /**
     * The platform view from setUp; its main and sub TextureViews are the large slot and the small
     * window, which the canvas assertions compare by identity.
     */
    private VideoView view;

    @Before
    public void setUp() {
        host.start(plugin);
        // The view is created before initialize and gets an empty map of creation parameters, so
        // it already exists when the engine is set up.
        view = (VideoView) host.createView("flutter_player_video_view", 1, new HashMap<>());
        call("initialize", args("appId", "demo-app-id", "params", args()));
    }

    @After
    public void tearDown() {
        // Replies are ignored because cleanup runs the same way whether or not the test started a
        // chat or a preview.
        call("stopPrivateChat", null);
        call("dispose", null);
    }

    /**
     * Returns only the reply value: an integer status for most methods, a map for the network
     * calls, and a path string or null for the licence lookup.
     */
    private Object call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments).value;
    }

    /**
     * Takes the most recent event with that method name and returns the "data" entry of its
     * argument map. A null result means no such event was sent, which tests use to show that an
     * event was never emitted.
     */
    private Object data(String event) {
        List<PluginHost.Event> sent = host.events(event);
        return sent.isEmpty() ? null : ((Map<?, ?>) sent.get(sent.size() - 1).arguments).get("data");
    }

    /** 像屏幕首次绘制那样：窗口里的 TextureView 得到 Surface，其监听器收到 onSurfaceTextureAvailable */
    private void draw(View v) {
        // Views that already have a surface are skipped. In chatStartedFromPreview, draw runs once
        // after startLocalPreview and again inside startChat, and this check keeps
        // onSurfaceTextureAvailable from firing twice for the same view.
        if (v instanceof TextureView && !((TextureView) v).isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(0);
            ((TextureView) v).setSurfaceTexture(surface);
            TextureView.SurfaceTextureListener listener = ((TextureView) v).getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(surface, v.getWidth(), v.getHeight());
        }
        // Walks every child of each ViewGroup depth-first, so TextureViews nested inside the
        // layout container also receive surfaces.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) draw(((ViewGroup) v).getChildAt(i));
    }

    /** Dart 侧接通私聊并给小窗参数；对方加入并开始发视频 */
    private RtcEngine startChat() throws Exception {
        // 0 is the success status expected from almost every call in these tests, while 2 comes
        // back when a required argument is absent.
        assertEquals(0, call("startPrivateChat", args("token", "chat-token", "channelId", "chat-1", "uid", 5001, "targetUid", 6001,
                "selfName", "Me", "selfAvatarUrl", "https://a.example/me.png", "targetName", "Peer",
                "targetAvatarUrl", "https://a.example/peer.png", "width", 360, "height", 640, "fps", 15)));
        // The small-window size and position are given before any surface exists.
        assertEquals(0, call("setPrivateChatVideoArgs", args("smallW", 100, "smallH", 150, "rightViewTop", 80, "rightViewPos", 10)));
        // 300 ms of idle time lets posted setup run before the views get surfaces.
        host.idle(300);
        draw(view.getView());
        // Simulated engine callbacks carry string arguments: peer 6001 joins, then reports a
        // remote video state change. The following 1200 ms of idle time lets the plugin react
        // before the canvases are inspected.
        host.rtc("onUserJoined", "6001", "0");
        host.rtc("onRemoteVideoStateChanged", "6001", "2", "0", "0");
        host.idle(1200);
        // The engine instance the plugin drives, returned so tests can read its recorded state.
        return RtcEngine.current();
    }

    @Test
    public void privateChatJoinsBindsSwapsAndStops() throws Exception {
        RtcEngine engine = startChat();
        // The join used the channel, token and uid passed to startPrivateChat, and the encoder
        // took the width of 360.
        assertEquals("chat-1", engine.mainChannelId);
        assertEquals("chat-token", engine.channels.get("chat-1").token);
        assertEquals(5001, engine.channels.get("chat-1").uid);
        assertEquals(args("isActive", true, "selfUid", 5001, "targetUid", 6001), data("onPrivateChatStateChanged"));
        assertEquals(360, engine.encoderConfiguration.dimensions.width);
        // Initial binding: remote peer 6001 fills the main view and the local camera the sub view.
        assertSame(view.getMainTextureView(), engine.remoteCanvases.get(6001).view);
        assertSame(view.getSubTextureView(), engine.localCanvas.view);

        // After the switch and 1200 ms of idle time the two canvases are exchanged, and Flutter
        // receives isRight true.
        assertEquals(0, call("switchPrivateChatVideoPosition", null));
        host.idle(1200);
        assertSame(view.getMainTextureView(), engine.localCanvas.view);
        assertSame(view.getSubTextureView(), engine.remoteCanvases.get(6001).view);
        assertEquals(args("isRight", true), data("onPrivateChatPositionSwitched"));

        // Stopping turns off preview, mutes local video, drops both canvases and sets play mode
        // back to 0, without leaving the channel.
        assertEquals(0, call("stopPrivateChat", null));
        assertEquals(args("isActive", false), data("onPrivateChatStateChanged"));
        assertFalse(engine.previewing);
        assertTrue(engine.localVideoMuted);
        assertNull(engine.localCanvas);
        assertNull(engine.remoteCanvases.get(6001));
        assertEquals(0, PlayerManager.getInstance().getPlayMode());
        // 频道由 Dart 侧随后的 stopPlay 离开（stopPrivateChat 只关摄像头、清画布与状态）
        assertEquals(0, call("stopPlay", null));
        assertNull(engine.mainChannelId);
    }

    @Test
    public void startWithoutChannelGivesTheJoinErrorAndStaysInactive() {
        // With no channelId the call returns 2, sends no chat state event and joins no channel.
        assertEquals(2, call("startPrivateChat", args("token", "chat-token", "uid", 5001, "targetUid", 6001)));
        assertNull(data("onPrivateChatStateChanged"));
        assertNull(RtcEngine.current().mainChannelId);
    }

    @Test
    public void remotePeerAudioAndVideoStatesReachFlutter() throws Exception {
        startChat();
        // States "0","5" for the peer's video and audio produce stopTarVideo and stopAudio, each
        // with uid 6001 as data.
        host.rtc("onRemoteVideoStateChanged", "6001", "0", "5", "0");
        host.rtc("onRemoteAudioStateChanged", "6001", "0", "5", "0");
        host.idle(100);
        assertEquals(6001, data("stopTarVideo"));
        assertEquals(6001, data("stopAudio"));
        // States "2","6" produce the matching start events for uid 6001.
        host.rtc("onRemoteVideoStateChanged", "6001", "2", "6", "0");
        host.rtc("onRemoteAudioStateChanged", "6001", "2", "6", "0");
        // A stop report for uid 7001, which is not the chat target, is not forwarded, so only one
        // stopAudio event exists.
        host.rtc("onRemoteAudioStateChanged", "7001", "0", "5", "0");
        host.idle(100);
        assertEquals(6001, data("startTarVideo"));
        assertEquals(6001, data("startAudio"));
        assertEquals(1, host.events("stopAudio").size());
    }

    @Test
    public void avatarsVisibilityMirrorCameraMicAndRoute() throws Exception {
        RtcEngine engine = startChat();
        PlayerLayoutContainer container = view.getLayoutContainer();
        // The names land on opposite sides: the target's name on the left avatar and the user's
        // own on the right.
        assertEquals(0, call("setPrivateChatAvatarInfo", args("selfName", "Me2", "targetName", "Peer2")));
        assertEquals("Peer2", container.leftAvatarView.getText().toString());
        assertEquals("Me2", container.rightAvatarView.getText().toString());
        // Hidden video shows both avatars, and visible video sets them to GONE.
        assertEquals(0, call("setPrivateChatVideoVisible", args("isLocalVisible", false, "isRemoteVisible", false)));
        assertEquals(View.VISIBLE, container.leftAvatarView.getVisibility());
        assertEquals(View.VISIBLE, container.rightAvatarView.getVisibility());
        assertEquals(0, call("setPrivateChatVideoVisible", args("isLocalVisible", true, "isRemoteVisible", true)));
        assertEquals(View.GONE, container.leftAvatarView.getVisibility());
        assertEquals(View.GONE, container.rightAvatarView.getVisibility());

        // isMirror true gives the encoder MIRROR_MODE_DISABLED and false gives ENABLED. After
        // switchCamera moves to the rear camera, the mode is DISABLED.
        assertEquals(0, call("setPrivateChatMirror", args("isMirror", true)));
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED, engine.encoderConfiguration.mirrorMode);
        assertEquals(0, call("setPrivateChatMirror", args("isMirror", false)));
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED, engine.encoderConfiguration.mirrorMode);
        assertEquals(0, call("switchCamera", null));
        assertFalse(engine.frontCamera);
        assertEquals(MIRROR_MODE_TYPE.MIRROR_MODE_DISABLED, engine.encoderConfiguration.mirrorMode);

        // Turning local video off mutes the stream and shows the right-hand avatar in its place;
        // turning it back on unmutes.
        assertEquals(0, call("enablePrivateChatVideo", args("enabled", false)));
        assertTrue(engine.localVideoMuted);
        assertEquals(View.VISIBLE, container.rightAvatarView.getVisibility());
        assertEquals(0, call("enablePrivateChatVideo", args("enabled", true)));
        assertFalse(engine.localVideoMuted);
        // Audio off clears localAudioEnabled, and useSpeaker true turns the speakerphone on.
        assertEquals(0, call("enablePrivateChatAudio", args("enabled", false)));
        assertFalse(engine.localAudioEnabled);
        assertEquals(0, call("setAudioRoute", args("useSpeaker", true)));
        assertTrue(engine.speakerphone);
    }

    @Test
    public void localPreviewStartsStopsAndSendsItsStates() {
        RtcEngine engine = RtcEngine.current();
        // Play mode 8 is set before startLocalPreview. After 300 ms the preview is running with
        // the local canvas on the main view.
        assertEquals(0, call("setPlayMode", args("playMode", 8)));
        assertEquals(0, call("startLocalPreview", null));
        host.idle(300);
        assertTrue(engine.previewing);
        assertSame(view.getMainTextureView(), engine.localCanvas.view);
        // Each toggle clears its engine flag and sends a preview state event whose isEnabled is
        // false.
        assertEquals(0, call("enableLocalPreviewVideo", args("enabled", false)));
        assertEquals(0, call("enableLocalPreviewAudio", args("enabled", false)));
        assertFalse(engine.localVideoEnabled);
        assertFalse(engine.localAudioEnabled);
        assertEquals(false, ((Map<?, ?>) data("onPreviewVideoStateChanged")).get("isEnabled"));
        assertEquals(false, ((Map<?, ?>) data("onPreviewAudioStateChanged")).get("isEnabled"));
        assertEquals(0, call("stopLocalPreview", null));
        assertFalse(engine.previewing);
    }

    @Test
    public void aSwitchToThePreviousRoomKeepsTheLocalPreviewSlot() {
        assertEquals(0, call("setPlayMode", args("playMode", 8)));
        assertEquals(0, call("startLocalPreview", null));
        host.idle(300);
        // Switching back with isNext false to room 3003 leaves the local canvas on the main view.
        assertEquals(0, call("notifyRoomSwitch", args("roomId", "3003", "isNext", false)));
        assertSame(view.getMainTextureView(), RtcEngine.current().localCanvas.view);
    }

    @Test
    public void chatStartedFromPreviewMovesTheLocalVideoToTheSmallWindow() throws Exception {
        assertEquals(0, call("setPlayMode", args("playMode", 8)));
        assertEquals(0, call("startLocalPreview", null));
        // The surfaces exist before the chat starts. Starting the chat moves the local video from
        // the main view, where the preview had it, to the sub view and gives the main view to the
        // peer.
        draw(view.getView());
        RtcEngine engine = startChat();
        assertSame(view.getMainTextureView(), engine.remoteCanvases.get(6001).view);
        assertSame(view.getSubTextureView(), engine.localCanvas.view);
    }

    @Test
    public void remoteAudioMutesAndStopResumeHideAndShowTheViews() throws Exception {
        RtcEngine engine = startChat();
        // Muting one uid records 6001 in mutedAudioUids, and immediatelyMuteAllAudio sets a
        // separate flag for all remote audio.
        assertEquals(0, call("muteRemoteAudioStream", args("uid", 6001, "muted", true)));
        assertTrue(engine.mutedAudioUids.contains(6001));
        assertEquals(0, call("immediatelyMuteAllAudio", null));
        assertTrue(engine.allRemoteAudioMuted);

        // onStop hides both textures and mutes local video. onResume needs 300 ms of idle time
        // before both views are visible again, local video is unmuted and the peer is bound back
        // to the main view.
        assertEquals(0, call("onStop", null));
        assertEquals(View.GONE, view.getMainTextureView().getVisibility());
        assertEquals(View.GONE, view.getSubTextureView().getVisibility());
        assertTrue(engine.localVideoMuted);
        assertEquals(0, call("onResume", null));
        host.idle(300);
        assertEquals(View.VISIBLE, view.getMainTextureView().getVisibility());
        assertEquals(View.VISIBLE, view.getSubTextureView().getVisibility());
        assertFalse(engine.localVideoMuted);
        assertSame(view.getMainTextureView(), engine.remoteCanvases.get(6001).view);
    }

    @Test
    public void backgroundPlaybackKeepsViewsAndTheBackgroundFlagFollowsTheActivity() {
        // enableBackgroundPlayback starts RtmpPlaybackService, which is checked through the next
        // service start recorded on the application.
        assertEquals(0, call("enableBackgroundPlayback", null));
        assertEquals(RtmpPlaybackService.class.getName(),
                shadowOf(host.activity.getApplication()).getNextStartedService().getComponent().getClassName());
        // With background playback on, onStop leaves the main view visible, unlike the chat case
        // above.
        assertEquals(0, call("onStop", null));
        assertEquals(View.VISIBLE, view.getMainTextureView().getVisibility());
        assertEquals(0, call("disableBackgroundPlayback", null));
        assertFalse(RtmpPlaybackService.isRunning());

        // setBackgroundState sets the static flag and returns 2 when isBackground is absent;
        // onResume clears the flag.
        assertEquals(0, call("setBackgroundState", args("isBackground", true)));
        assertTrue(FlutterPlayerPlugin.isInBackground());
        assertEquals(2, call("setBackgroundState", args()));
        assertEquals(0, call("onResume", null));
        assertFalse(FlutterPlayerPlugin.isInBackground());
        // Activity lifecycle callbacks also drive the flag: stop sets it and start clears it.
        new Instrumentation().callActivityOnStop(host.activity);
        assertTrue(FlutterPlayerPlugin.isInBackground());
        new Instrumentation().callActivityOnStart(host.activity);
        assertFalse(FlutterPlayerPlugin.isInBackground());
    }

    @Test
    public void aNewActivityOnTheSameEngineSetsTheBackgroundFlag() {
        // After detaching, the plugin is attached to a second activity through a binding lambda,
        // and that activity's lifecycle events now set and clear the flag.
        plugin.onDetachedFromActivity();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(() -> second);
        new Instrumentation().callActivityOnStop(second);
        assertTrue(FlutterPlayerPlugin.isInBackground());
        new Instrumentation().callActivityOnStart(second);
        assertFalse(FlutterPlayerPlugin.isInBackground());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void networkLossPausesAndRestoreResumesTheRtmpPlayer() {
        // RTMP playback in mode 2; 200 ms of idle time lets it start before the network calls.
        assertEquals(0, call("setPlayMode", args("playMode", 2)));
        assertEquals(0, call("startPlay", args("params", args("rtmpUrl", "rtmp://pull.example/live/2002"))));
        host.idle(200);
        // A disconnect returns a map with pauseCount 1 and marks the RTMP player as paused for a
        // network switch; the restore reports rtmpResumeCount 1.
        assertEquals(1, ((Map<String, Object>) call("onNetworkDisconnected", null)).get("pauseCount"));
        assertTrue(PlayerManager.getInstance().rtmpPlayer.isPausedForNetworkSwitch);
        assertEquals(1, ((Map<String, Object>) call("onNetworkRestored", null)).get("rtmpResumeCount"));
    }

    @Test
    public void anotherStreamStartedAfterANetworkRestoreIsPlayed() {
        assertEquals(0, call("setPlayMode", args("playMode", 2)));
        assertEquals(0, call("startPlay", args("params", args("rtmpUrl", "rtmp://pull.example/live/2002"))));
        host.idle(200);
        call("onNetworkDisconnected", null);
        call("onNetworkRestored", null);
        // After a disconnect and restore, a new startPlay still reaches its first frame, and the
        // roomId in onFirstFrame is 2003, the last path segment of the new URL.
        assertEquals(0, call("startPlay", args("params", args("rtmpUrl", "rtmp://pull.example/live/2003"))));
        host.idle(200);
        assertEquals(2003, ((Map<?, ?>) data("onFirstFrame")).get("roomId"));
    }

    @Test
    public void aNetworkErrorRestartsTheRtmpStreamAndKeepsItsReconnectCount() {
        assertEquals(0, call("setPlayMode", args("playMode", 2)));
        assertEquals(0, call("startPlay", args("params", args("rtmpUrl", "rtmp://pull.example/live/2002"))));
        host.idle(200);
        // The wrapper and its player are taken after playback has started, and session holds the
        // baseline value for the check after the error.
        RtmpPlayerWrapper rtmp = PlayerManager.getInstance().rtmpPlayer;
        V2TXLivePlayerImpl live = (V2TXLivePlayerImpl) rtmp.livePlayer;
        int session = live.session;
        rtmp.onError(live, -8, "disconnected", new Bundle()); // SDK 报告断线
        shadowOf(Looper.getMainLooper()).runOneTask(); // 投递的重连，在新流回调之前
        assertEquals(session + 1, live.session); // 重新 startLivePlay，而非只 resume 已断开的流
        assertEquals(1, rtmp.reconnectCount); // 十次上限按累计的重连计数
    }

    @Test
    public void licenceAssetIsCopiedToFilesAndLoggingSwitches() throws Exception {
        String path = (String) call("resolveLicenceAssetPath", args("assetName", "assets/licence.txt"));
        assertEquals(new File(host.activity.getFilesDir(), "flutter_licence/licence.txt").getAbsolutePath(), path);
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("licence-demo"));
        assertNull(call("resolveLicenceAssetPath", args("assetName", "assets/missing.lic")));

        // With logging off, getCurrentPlayMode adds no entries to the captured log; after logging
        // is turned back on, the same call adds at least one.
        call("setLoggingEnabled", args("enabled", false));
        int logged = ShadowLog.getLogs().size();
        call("getCurrentPlayMode", null);
        assertEquals(logged, ShadowLog.getLogs().size());
        call("setLoggingEnabled", args("enabled", true));
        call("getCurrentPlayMode", null);
        assertTrue(ShadowLog.getLogs().size() > logged);
    }
}
