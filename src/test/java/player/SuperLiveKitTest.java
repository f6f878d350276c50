/*
 * Drives SuperLiveKit, with FlutterGiftPlugin beside it, through a PluginHost. Each test destroys
 * the process-wide RtcEngine, starts both plugins and creates view 7, then calls methods on its
 * channel. It checks the engine's recorded settings, the events sent back to Dart and the view's
 * state object. initKit creates the engine that most later calls act on, and joinChannel and
 * startPrew build on it. Engine callbacks are injected with host.rtc, time advances only through
 * host.idle, and view 7 is disposed after every test.
 */
package player;

import static example.PluginHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.example.flutter_gift_plugin.FlutterGiftPlugin;
import com.example.flutter_plugin_player.MemoryManager;
import com.example.flutter_plugin_player.Utils;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.impl.V2TXLivePlayerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import example.PluginHost;
import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.VideoEncoderConfiguration;

/** 主播推流套件的作业经 SuperLiveKit、视图 super_live_kit 7 与通道 super_live_kit_7；主播 uid 1001，PK 对手 2002 */
@RunWith(RobolectricTestRunner.class)
public class SuperLiveKitTest {
    private static final String CHANNEL = "super_live_kit_7";
    private final PluginHost host = new PluginHost();

    @Before
    public void setUp() {
        RtcEngine.destroy();  // 引擎是进程内单例：每个用例从没有引擎开始
        host.start(new SuperLiveKit(), new FlutterGiftPlugin());
        host.createView("super_live_kit", 7, new HashMap<>());
    }

    @After
    public void tearDown() {
        host.views.get(7).dispose();
    }

    /**
     * Returns only the reply value; tests that need errorCode or answered call host.call directly.
     */
    private Object call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments).value;
    }

    private List<Object> sent(String method) {
        List<Object> values = new ArrayList<>();
        for (PluginHost.Event e : host.events(method)) values.add(e.arguments);
        return values;
    }

    /**
     * The platform view's state object holds the child views, bitmaps and controllers that the
     * assertions inspect.
     */
    private UtilsBase state() {
        return ((PlayerPlatformView) host.views.get(7)).state;
    }

    private Object play(String method, String file) {
        return call(method, args("filename", file, "waterMaskName", "logo", "loops", 1, "fullScreen", true));
    }

    /**
     * initKit answers 1, and the engine it built is then read back through RtcEngine.current.
     */
    private RtcEngineEx initKit() {
        assertEquals(1, call("initKit", args("appkey", "demo-app-id", "width", 720, "height", 1280, "fps", 15, "isAgora", 1,
                "openType", 0, "isUser", 1, "playerKey", "demo-licence-key|https://license.example/live.licence", "selfUrl", "",
                "fontSize", 14.0, "screenW", 390.0, "screenH", 844.0)));
        return RtcEngine.current();
    }

    /**
     * Joins channel 1001 as uid 1001, then idles 100 ms so that the onJoinSuccess event has
     * arrived before the test goes on.
     */
    private void joinChannel() {
        assertEquals(0, call("joinChannel", args("token", "demo-token", "channelId", "1001", "rtmpUrl", "", "uid", 1001,
                "battleId", 0, "dstId", 0)));
        host.idle(100);
    }

    @Test
    public void initKitCreatesTheEngineWhileTheLicenceIsRefused() {
        RtcEngineEx engine = initKit();
        assertEquals("demo-app-id", engine.appId);
        assertTrue(engine.videoEnabled);
        assertTrue(engine.previewing);  // 主播：引擎一建好就按宽高帧率开预览
        assertEquals(720, engine.encoderConfiguration.dimensions.width);
        // The licence result arrives exactly once, through onTestHandler, with a non-zero value,
        // and the engine is created anyway.
        assertEquals(1, sent("onTestHandler").size());
        assertNotEquals(0, sent("onTestHandler").get(0));
    }

    @Test
    public void startPrewRendersTheCameraAndSendsFirstFrame() {
        RtcEngineEx engine = initKit();
        call("startPrew", null);
        assertTrue(engine.previewing);
        // startPrew binds a local canvas and reports firstFrame with 0.
        assertNotNull(engine.localCanvas);
        assertEquals(List.of(0), sent("firstFrame"));
    }

    @Test
    public void pushSettingsReachTheEngine() {
        RtcEngineEx engine = initKit();
        call("setRole", false);
        assertEquals(Constants.CLIENT_ROLE_AUDIENCE, engine.clientRole);
        // As audience, the role options carry latency level 1.
        assertEquals(1, engine.clientRoleOptions.audienceLatencyLevel);
        call("setRole", true);
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        call("setVideoConfig", args("width", 540.0, "height", 960.0, "fps", 24));
        assertEquals(540, engine.encoderConfiguration.dimensions.width);
        assertEquals(VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_24, engine.encoderConfiguration.frameRate);
        call("setMirror", true);
        assertEquals(VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_ENABLED, engine.encoderConfiguration.mirrorMode);
        call("enableInEarMonitoring", args("enable", true, "volume", 80));
        assertTrue(engine.inEarMonitoring);
        assertEquals(80, engine.inEarMonitoringVolume);
        call("setOpenSpeaker", true);
        assertTrue(engine.speakerphone);
        call("setVideo", false);
        // setVideo false both mutes and disables local video.
        assertTrue(engine.localVideoMuted);
        assertFalse(engine.localVideoEnabled);
        call("setAudio", false);
        assertFalse(engine.localAudioEnabled);
        call("setMute", false);  // false：关麦
        assertTrue(engine.localAudioMuted);
        // Turning the mic off also drops the recording volume to 0.
        assertEquals(0, engine.recordingSignalVolume);
        call("setMuteVoice", args("mute", true, "uid", 2002));
        // setMuteVoice mutes only the remote uid it is given.
        assertTrue(engine.mutedAudioUids.contains(2002));
    }

    @Test
    public void joinChannelJoinsAndReportsSuccess() {
        RtcEngineEx engine = initKit();
        joinChannel();
        assertEquals("1001", engine.mainChannelId);
        // The join sets the broadcaster role even though setRole was never called.
        assertEquals(Constants.CLIENT_ROLE_BROADCASTER, engine.clientRole);
        assertEquals(List.of(1001), sent("onJoinSuccess"));
    }

    @Test
    public void pkRelayStartsAndStops() {
        RtcEngineEx engine = initKit();
        joinChannel();
        // Opens a PK between 1001 and 2002 before starting the relay, which forwards source
        // channel 1001 to destination channel 2002.
        call("initPkView", args("isPk", 1, "scrId", 1001, "dstId", 2002, "isAgora", 1, "targetUserUrl", "", "selfUserUrl", "",
                "token", "demo-token", "channelId", "1001", "rtmpUrl", "", "uid", 1001));
        assertEquals(0, call("joinChannelMediaRelay", args("srcToken", "demo-token", "srcChannelId", "1001", "srcUid", 1001,
                "desToken", "pk-token", "desChannelId", "2002", "desUid", 1001)));
        assertEquals("1001", engine.mediaRelay.srcInfo.channelName);
        assertTrue(engine.mediaRelay.destInfos.containsKey("2002"));
        host.idle(100);
        assertEquals(0, call("stopChannelMediaRelay", null));
        // Stopping the relay clears it but leaves the local preview running.
        assertNull(engine.mediaRelay);
        assertTrue(engine.previewing);
    }

    @Test
    public void remoteEventsComeBackToDart() throws Exception {
        initKit();
        joinChannel();
        // host.rtc fires the named engine callback with its arguments given as strings.
        host.rtc("onUserJoined", "2002", "0");
        // A remote video state of 1 binds uid 2002 to the view's remote video view and sends
        // startTarVideo; state 0 later sends stopTarVideo. Audio states send startAudio and
        // stopAudio in the same way.
        host.rtc("onRemoteVideoStateChanged", "2002", "1", "0", "0");
        assertSame(state().getRemoteVideoView(), RtcEngine.current().remoteCanvases.get(2002).view);  // 主播端：对方画面进远端视图
        host.rtc("onRemoteAudioStateChanged", "2002", "1", "0", "0");
        host.rtc("onNetworkQuality", "2002", "1", "2");
        host.rtc("onRemoteAudioStateChanged", "2002", "0", "0", "0");
        host.rtc("onRemoteVideoStateChanged", "2002", "0", "0", "0");
        host.rtc("onUserOffline", "2002", "0");
        assertEquals(List.of(2002), sent("onUserJoined"));
        assertEquals(List.of(2002), sent("startTarVideo"));
        assertEquals(List.of(2002), sent("startAudio"));
        // Network quality reaches Dart as a map of uid, txQuality and rxQuality.
        assertEquals(List.of(args("uid", 2002, "txQuality", 1, "rxQuality", 2)), sent("onNetworkQualityChanged"));
        assertEquals(List.of(2002), sent("stopAudio"));
        assertEquals(List.of(2002), sent("stopTarVideo"));
        assertEquals(List.of(2002), sent("onUserOffline"));
    }

    @Test
    public void leaveChannelAndReleaseFreeTheEngine() throws Exception {
        RtcEngineEx engine = initKit();
        joinChannel();
        assertEquals(0, call("leaveChannel", null));
        host.idle(100);
        // leaveChannel answers 0 at once, but the main channel is checked only after the 100 ms
        // idle.
        assertNull(engine.mainChannelId);
        assertEquals(List.of(0), sent("onLeaveSuccess"));
        // After release 1 the preview is off and RTC callbacks no longer reach Dart;
        // releaseStopsOnlyThisViewsAnimations passes 0 instead.
        call("release", 1);
        assertFalse(engine.previewing);
        host.rtc("onUserJoined", "2002", "0");
        assertTrue(sent("onUserJoined").isEmpty());  // 视图已注销 RTC 回调
    }

    @Test
    public void stopPushWithoutAnEngineIsAnswered() {
        // A null errorCode means the call was answered without an error even though no engine
        // exists.
        assertNull(host.call(CHANNEL, "stopPush", null).errorCode);  // 没有 initKit：引擎为空
    }

    @Test
    public void aRoomJoinedAfterReleaseLoadsTheHeadsAgain() throws Exception {
        initKit();
        call("release", 1);  // 退出房间
        // Joining and previewing again after release must rebuild the view, so the head image set
        // next is loaded into the remote cover. The 8x8 PNG gives it a real image to decode.
        joinChannel();
        call("startPrew", null);
        File file = File.createTempFile("head", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        call("setVideoHeadUrl", args("targetUserUrl", file.getPath()));
        // The head appears only after some time has passed, so the test idles 200 ms before
        // checking the cover.
        host.idle(200);
        assertNotNull(state().getRemoteCover().getDrawable());
    }

    @Test
    public void setFrontCameraSetsTheFlagWithoutSwitching() {
        RtcEngineEx engine = initKit();
        host.idle(400);  // initKit 350ms 后切到前置
        boolean camera = engine.frontCamera;
        // setFrontCamera records the flag in state only; the engine's camera, as the 350 ms switch
        // left it, stays unchanged.
        call("setFrontCamera", false);
        assertFalse(state().isFrontCamera());
        assertEquals(camera, engine.frontCamera);
    }

    @Test
    public void setVideoBitrateSetsTheChannelEncoderWithoutAPushUrl() {
        RtcEngineEx engine = initKit();
        // Bitrate level 2 sets the encoder width to 1280 without any push URL, where initKit had
        // set 720.
        call("setVideoBitrate", 2);
        assertEquals(1280, engine.encoderConfiguration.dimensions.width);
    }

    @Test
    public void onResumeRestoresTheVisibilitiesSavedOnStop() {
        initKit();
        call("startPrew", null);
        // onStop saves the current visibilities; onResume puts them back, undoing the hide made
        // while stopped.
        call("onStop", null);
        call("setVideo", false);  // 后台时本地画面被隐藏
        call("onResume", null);
        assertEquals(View.VISIBLE, state().getLocalView().getVisibility());
    }

    @Test
    public void memoryManagerLeavesBothSchedulerThreadsFree() throws Exception {
        MemoryManager.getInstance(host.activity);
        // Two tasks each count down and then wait for the other, so the latch reaches zero only if
        // both run at the same time. The wait of up to 10 seconds inside each task keeps it
        // holding its thread meanwhile.
        CountDownLatch both = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            TaskScheduler.getInstance().execute(() -> {
                both.countDown();
                try {
                    both.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue(both.await(5, TimeUnit.SECONDS));  // 两个线程同时可用
    }

    @Test
    public void animationsPlayInTheRootViewToCompletion() {
        Object svga = play("playSvga", "example/gift/rose.svga");
        Object vap = play("playVap", "example/gift/rocket.mp4");
        Object webp = play("playWebp", "example/gift/heart.webp");
        assertEquals(4, state().getRootView().getChildCount());  // 内容视图 + 三个动画
        host.idle(700);
        assertEquals(List.of(svga), sent("svgaComplete"));
        assertEquals(List.of(vap), sent("vapComplete"));
        assertEquals(List.of(webp), sent("webpComplete"));
        // Once all three animations have finished, only the content view is left.
        assertEquals(1, state().getRootView().getChildCount());
    }

    @Test
    public void releaseStopsOnlyThisViewsAnimations() {
        host.createView("super_live_gift_kit", 9, null);
        Object gift = host.call("super_live_gift_kit_9", "playSvga", args("filename", "example/gift/rose.svga",
                "waterMaskName", "logo", "loops", 1, "fullScreen", true)).value;
        play("playSvga", "example/gift/rose.svga");
        play("playWebp", "example/gift/heart.webp");
        // Release 0 on view 7 stops its own SVGA and WebP without completion events; the gift on
        // view 9 is not touched.
        call("release", 0);
        host.idle(700);
        assertEquals(List.of(gift), sent("svgaComplete"));  // 只有礼物视图的播完
        assertTrue(sent("webpComplete").isEmpty());
    }

    @Test
    public void playPullsTheStreamOntoTheRemoteViewAndStopPlayStopsIt() {
        initKit();
        call("startPrew", null);
        // play attaches the pulled player's video view to the remote parent and registers the
        // controller as the playback controller. stopPlay undoes all three: playing, parent and
        // registration.
        call("play", args("rtmpUrl", "rtmp://pull.example/live/2002"));
        PlayController controller = state().getPlayController();
        V2TXLivePlayer player = controller.player;
        assertEquals(1, player.isPlaying());
        assertSame(state().getRemoteParent(), controller.videoView.getParent());
        assertSame(controller, state().getPlaybackController());
        call("stopPlay", null);
        assertEquals(0, player.isPlaying());
        assertNull(controller.videoView.getParent());
        assertNull(state().getPlaybackController());
    }

    @Test
    public void pauseAndResumeThePulledStream() {
        RtcEngineEx engine = initKit();
        call("play", args("rtmpUrl", "rtmp://pull.example/live/2002"));
        V2TXLivePlayerImpl player = (V2TXLivePlayerImpl) state().getPlayController().player;
        // pause pauses both the player's video and its audio and disables the engine's video;
        // resume restores all of them.
        call("pause", null);
        assertTrue(player.videoPaused && player.audioPaused);
        assertFalse(engine.videoEnabled);
        call("resume", null);
        assertFalse(player.videoPaused || player.audioPaused);
        assertTrue(engine.videoEnabled);
    }

    @Test
    public void setVideoArgsSetsTheSizesUtilsLaysOutWith() {
        // Sizes are in dp and passed as doubles. setVideoArgs can be called before initKit; the
        // sizes take effect when startPrew lays out the views.
        call("setVideoArgs", args("smallW", 100.0, "smallH", 160.0, "rightViewTop", 80.0, "rightViewPos", 10.0,
                "leftHeadWidth", 60.0, "leftHeadHeight", 60.0, "leftHeadOffset", 40.0, "leftTextSize", 12.0));
        call("setVideoArgs", args("smallW", 120.0));  // 没传的不变
        initKit();
        call("startPrew", null);
        FrameLayout.LayoutParams small = (FrameLayout.LayoutParams) state().getRemoteContainer().getLayoutParams();
        assertEquals(Utils.dpToPx(120), small.width);
        assertEquals(Utils.dpToPx(160), small.height);
        assertEquals(Utils.dpToPx(80), small.topMargin);
        // The left margin is the view width minus the 120 dp small window and the 10 dp right
        // position, so the window sits 10 dp from the right edge.
        assertEquals(state().getViewWidth() - Utils.dpToPx(120) - Utils.dpToPx(10), small.leftMargin);
        FrameLayout.LayoutParams head = (FrameLayout.LayoutParams) state().getLocalCover().getLayoutParams();
        assertEquals(Utils.dpToPx(60), head.width);
        // The head's top is half the view height less the 40 dp offset.
        assertEquals(state().getViewHeight() / 2 - Utils.dpToPx(40), head.topMargin);
        assertEquals(Utils.dpToPx(12), state().getLocalNameView().getTextSize(), 0.01);
    }

    @Test
    public void setVideoHeadUrlPutsTheHeadsIntoTheCovers() throws Exception {
        initKit();
        call("startPrew", null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = File.createTempFile("head", ".png");
        Files.write(file.toPath(), png.toByteArray());
        // The self head is passed as PNG bytes and the target head as a file path; both must be
        // decoded into images.
        call("setVideoHeadUrl", args("selfUserUrl", png.toByteArray(), "targetUserUrl", file.getPath()));
        host.idle(200);
        // The local cover must show the very bitmap kept in state, not a copy of it.
        assertSame(state().getSelfBitmap(), ((BitmapDrawable) state().getLocalCover().getDrawable()).getBitmap());
        assertNotNull(state().getSelfBitmap());
        assertEquals(file.getPath(), state().getTargetUrl());
        assertNotNull(state().getRemoteCover().getDrawable());
    }

    @Test
    public void criticalMemorySendsOnLowMemory() throws Exception {
        MemoryManager manager = MemoryManager.getInstance(host.activity);
        // The threshold is private, so it is set through reflection. getInstance hands out a
        // shared manager, which is why the finally block puts the saved value back.
        Field critical = MemoryManager.class.getDeclaredField("criticalThreshold");
        critical.setAccessible(true);
        long saved = critical.getLong(manager);
        critical.setLong(manager, 0);  // 任何用量都到了紧急线
        try {
            host.idle(5500);  // 等级每 5 秒检查一次
            // 5500 ms allows exactly one check, at 5 s, so exactly one onLowMemory event is
            // expected.
            assertEquals(1, host.events("onLowMemory").size());
        } finally {
            critical.setLong(manager, saved);
        }
    }
}
