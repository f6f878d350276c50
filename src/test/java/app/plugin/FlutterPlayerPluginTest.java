/*
 * Robolectric tests that drive the player plugin through PluginHost. Each test starts a plugin,
 * creates platform view 1 of type flutter_player_video_view, and sends calls on the
 * flutter_player_kit_v2 channel. Tests advance time with host.idle and fire engine callbacks with
 * host.rtc. Assertions read call results and error codes, the last data map sent for an event, the
 * state of RtcEngine.current(), and which slot and container PlayerManager and VideoViewManager
 * put each video in. tearDown sends dispose after every test.
 */
package app.plugin;

import static example.PluginHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.player.VideoView;
import app.player.VideoViewManager;
import app.privatechat.PlayerManager;
import example.PluginHost;
import io.agora.rtc2.RtcEngine;

/** 播放器插件的作业（含 PK 双屏、布局与房间切换）经 PluginHost、通道 flutter_player_kit_v2 与平台视图 flutter_player_video_view 1 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPlayerPluginTest {
    private static final String CHANNEL = "flutter_player_kit_v2";
    /**
     * JUnit 4 creates a new test-class instance for each test, so each test gets its own host.
     */
    private final PluginHost host = new PluginHost();
    private VideoView view;

    @Before
    public void setUp() {
        host.start(new FlutterPlayerPlugin());
        view = (VideoView) host.createView("flutter_player_video_view", 1, new HashMap<>());
    }

    @After
    public void tearDown() {
        // Runs even after tests that already disposed; its result is not checked.
        host.call(CHANNEL, "dispose", null);
    }

    private Object call(String method, Object arguments) {
        // Unwraps the success value. Tests that expect an error call host.call directly to read
        // errorCode instead.
        return host.call(CHANNEL, method, arguments).value;
    }

    /**
     * Starts a session: initialize, set the mode, start with the given params, then advance 200 ms
     * so events the plugin schedules after startPlay are sent before the caller asserts.
     * initialize's own result is not checked, so this also works after an earlier initialize.
     */
    private void play(int playMode, Map<String, Object> params) {
        call("initialize", args("appId", "demo-app-id", "params", args()));
        assertEquals(0, call("setPlayMode", args("playMode", playMode)));
        assertEquals(0, call("startPlay", args("params", params)));
        host.idle(200);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> data(String event) {
        List<PluginHost.Event> sent = host.events(event);
        return (Map<String, Object>) ((Map<String, Object>) sent.get(sent.size() - 1).arguments).get("data");
    }

    @Test
    public void callsBeforeInitializeAreRefusedAndInitializeAnswersOnce() {
        // Before initialize, startPlay is answered with the NOT_INITIALIZED error code instead of
        // a value.
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "startPlay", args("params", args())).errorCode);
        assertEquals(0, call("initialize", args("appId", "demo-app-id", "params", args())));
        // A second initialize on a live plugin answers 4 rather than 0.
        assertEquals(4, call("initialize", args("appId", "demo-app-id", "params", args())));
    }

    @Test
    public void aSessionAfterDisposeAndInitializeSendsItsEventsAgain() throws Exception {
        call("initialize", args("appId", "demo-app-id", "params", args()));
        // The plugin goes through a full initialize and dispose first. The session below must
        // still send its join, first-frame and effect events.
        assertEquals(0, call("dispose", null));
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));
        assertEquals("1001", data("joinChannelSuccess").get("channelId"));
        // host.rtc passes every callback argument as a string (uid 1001, width 720, height 1280,
        // elapsed 120); the event carries uid back as the integer 1001.
        host.rtc("onFirstRemoteVideoFrame", "1001", "720", "1280", "120");
        assertEquals(1001, data("firstFrame").get("uid"));
        // playEffect answers a map with a taskId. After 1500 ms, effectComplete must carry that
        // same id.
        Object taskId = ((Map<?, ?>) call("playEffect", args("url", "file://example/gift/rose.svga", "effectType", "svga"))).get("taskId");
        host.idle(1500);
        assertEquals(taskId, data("effectComplete").get("taskId"));
    }

    @Test
    public void rtcRoomBindsTheTargetToTheMainSlotAndForwardsItsFirstFrame() throws Exception {
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));

        RtcEngine engine = RtcEngine.current();
        assertEquals("1001", engine.mainChannelId);
        // In mode 1 the remote user named by targetUid, 1001, is bound to the main slot's
        // TextureView in channel 1001.
        assertSame(view.getMainTextureView(), engine.remoteCanvases.get(1001).view);
        host.rtc("onFirstRemoteVideoFrame", "1001", "720", "1280", "120");
        assertEquals(1001, data("firstFrame").get("uid"));
        // The first-frame event names its source as rtc_main.
        assertEquals("rtc_main", data("firstFrame").get("source"));
    }

    @Test
    public void rtmpUrlPlaysIntoTheMainSlotAndSendsOnFirstFrame() {
        play(2, args("rtmpUrl", "rtmp://pull.example/live/2002", "targetUid", 2002));

        // Mode 2 pulls one RTMP URL into the main slot's cloud video view. Its first-frame event
        // names player rtmp_player_1 and reports targetUid 2002 as roomId.
        assertSame(view.getMainCloudVideoView(), PlayerManager.getInstance().rtmpPlayer.cloudVideoView);
        assertEquals("rtmp_player_1", data("onFirstFrame").get("playerId"));
        assertEquals(2002, data("onFirstFrame").get("roomId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stateModePauseResumeStopAndDispose() {
        play(2, args("rtmpUrl", "rtmp://pull.example/live/2002"));
        Map<String, Object> state = (Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"));
        assertEquals("PLAYING", state.get("currentState"));
        assertEquals(true, state.get("hasFirstFrame"));
        // getCurrentPlayMode answers mode 2 with the description Single RTMP.
        assertEquals(args("playMode", 2, "description", "Single RTMP"), call("getCurrentPlayMode", null));

        assertEquals(0, call("pausePlay", null));
        assertEquals("PAUSED", ((Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"))).get("currentState"));
        assertEquals(0, call("resumePlay", null));
        assertEquals(0, call("stopPlay", null));
        assertEquals("STOPPED", ((Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"))).get("currentState"));
        // A player id with no player in this session is answered with PLAYER_NOT_FOUND.
        assertEquals("PLAYER_NOT_FOUND", host.call(CHANNEL, "getPlayerState", args("playerId", "rtc_main")).errorCode);

        assertEquals(0, call("dispose", null));
        // After dispose, calls are refused with NOT_INITIALIZED again until the next initialize.
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "pausePlay", null).errorCode);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptyRtmpUrlGivesOnPlayError() {
        call("initialize", args("appId", "demo-app-id", "params", args()));
        assertEquals(0, call("setPlayMode", args("playMode", 2)));
        // An empty rtmpUrl makes startPlay answer -1. The same -1 appears as errorCode in
        // onPlayError and in the player's ERROR state.
        assertEquals(-1, call("startPlay", args("params", args("rtmpUrl", ""))));

        assertEquals(-1, data("onPlayError").get("errorCode"));
        Map<String, Object> state = (Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"));
        assertEquals("ERROR", state.get("currentState"));
        assertEquals(-1, state.get("errorCode"));
    }

    /** 单人RTC房间 1001 升级为模式3：加入副频道 2002（对方主播 2002） */
    private void playPk() {
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));
        assertEquals(0, call("setPlayMode", args("playMode", 3)));
        // type rtc with dstChannelId 2002 joins a second channel. uid 5001 is the local user in
        // both channels, and dstTargetUid 2002 is the opponent.
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "2002", "dstToken", "pk-token", "dstTargetUid", 2002, "uid", 5001)));
        host.idle(100);
    }

    @Test
    public void rtcSecondaryBindsToTheSubSlotAndThePkLayoutPutsTheSlotsSideBySide() {
        playPk();
        RtcEngine engine = RtcEngine.current();
        // Channel 2002 is joined alongside 1001, its opponent renders on the sub slot's
        // TextureView, and the cover animation reports entering PK.
        assertTrue(engine.channels.containsKey("2002"));
        assertSame(view.getSubTextureView(), engine.remoteCanvases.get(2002).view);
        assertEquals(true, data("onCoverAnimation").get("enterPK"));

        // pkTop 100, pkHeight 300 and pkWidth 120 are sent as doubles; the asserts below read them
        // back as integer pixel positions.
        Map<String, Object> pkLayout = args("usePKLayout", true, "pkTop", 100.0, "pkHeight", 300.0, "pkWidth", 120.0, "cacheParams", true);
        assertEquals(0, call("updateVideoLayout", pkLayout));
        assertEquals(0, call("updateVideoLayout", pkLayout)); // 拦截器 100ms 内的重复调用被阻止
        host.idle(300);
        // One onViewBindingComplete after two calls shows the repeat was dropped.
        assertEquals(1, host.events("onViewBindingComplete").size());
        PlayerLayoutContainer container = view.getLayoutContainer();
        FrameLayout left = container.getLeftVideoContainer(), right = container.getRightVideoContainer();
        int width = container.getWidth();
        // The main slot's container is reparented into the left half, and the valid sub slot's
        // into the right half.
        assertSame(left, VideoViewManager.getInstance().getMainSlot().getContainer().getParent());
        assertSame(right, VideoViewManager.getInstance().getValidSubSlot().getContainer().getParent());
        assertEquals(100, left.getTop());
        assertEquals(100, right.getTop());
        assertEquals(300, left.getHeight());
        assertEquals(120, left.getWidth()); // 每侧 pkWidth
        assertEquals(120, right.getWidth());
        // The right half starts at x 120, one pkWidth from the left edge, so the two 120-wide
        // halves sit side by side.
        assertEquals(120, right.getLeft());
        Map<String, Object> binding = data("onViewBindingComplete");
        assertEquals(3, binding.get("playMode"));
        // containerInfo reports half the container width, the full container height and an origin
        // of 0.0, 0.0.
        assertEquals(args("width", width / 2, "height", container.getHeight(), "x", 0.0, "y", 0.0), binding.get("containerInfo"));
        assertEquals(0, call("switchLayoutMode", args("targetMode", "SINGLE"))); // PK 中被网关拒绝
        assertEquals(true, ((Map<?, ?>) call("forceLayoutRefresh", null)).get("isPKMode")); // PK 中不刷新为全屏
        host.idle(100);
        // Still 120 after 100 ms, so neither the refused switch nor the refresh undid the PK
        // layout.
        assertEquals(120, left.getWidth());
        assertEquals(0, call("clearPKLayoutCache", null));
        // After clearPKLayoutCache, PlayerManager's cached pkTop reads null.
        assertNull(PlayerManager.getInstance().getPkTop());

        // Leaving the secondary keeps main channel 1001 joined.
        assertEquals(0, call("forceStopSecondaryChannel", null));
        host.idle(100);
        assertFalse(engine.channels.containsKey("2002"));
        assertTrue(engine.channels.containsKey("1001"));
        // Back in mode 1 the single layout returns: the left half spans the full width at top 0,
        // the right half is GONE, and enterPK is reported false.
        assertEquals(0, call("setPlayMode", args("playMode", 1)));
        host.idle(300);
        assertEquals(width, left.getWidth());
        assertEquals(0, left.getTop());
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(false, data("onCoverAnimation").get("enterPK"));
    }

    @Test
    public void unbindingTheSubSlotUnbindsTheOpponentsVideo() {
        playPk();
        VideoViewManager.getInstance().getValidSubSlot().unbindSecondaryRemote(); // 副槽位的 Surface 被销毁时
        // Unbinding the sub slot also removes opponent 2002's canvas from the engine.
        assertNull(RtcEngine.current().remoteCanvases.get(2002));
    }

    @Test
    public void anotherSecondaryJoinedRightAfterALeaveLeavesThePreviousOne() {
        playPk();
        // After a leave, two joins are sent back to back without waiting; only the last, 2004,
        // stays joined, and 2003 is left again.
        assertEquals(0, call("forceStopSecondaryChannel", null));
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "2003", "dstToken", "pk-token", "dstTargetUid", 2003, "uid", 5001)));
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "2004", "dstToken", "pk-token", "dstTargetUid", 2004, "uid", 5001)));
        host.idle(100);
        assertFalse(RtcEngine.current().channels.containsKey("2003"));
        assertTrue(RtcEngine.current().channels.containsKey("2004"));
    }

    @Test
    public void aFailedSecondaryJoinIsNotAnnounced() {
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));
        assertEquals(0, call("setPlayMode", args("playMode", 3)));
        // An empty dstChannelId is answered with 2. No secondaryChannelReady follows, and the
        // target uid stays 0.
        assertEquals(2, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "", "dstToken", "pk-token", "dstTargetUid", 2002, "uid", 5001)));
        host.idle(100);
        assertTrue(host.events("secondaryChannelReady").isEmpty());
        assertEquals(0, PlayerManager.getInstance().getDstTargetRemoteUid());
        assertEquals(0, call("setPlayMode", args("playMode", 4)));
        // In mode 4 the secondary is RTMP. An empty dstRtmpUrl is answered with -1 and has the
        // same lack of effect.
        assertEquals(-1, call("updateSecondaryChannel", args("type", "rtmp", "dstRtmpUrl", "", "dstTargetUid", 2002)));
        assertTrue(host.events("secondaryChannelReady").isEmpty());
        assertEquals(0, PlayerManager.getInstance().getDstTargetRemoteUid());
    }

    @Test
    public void firstFramesOfAStoppedSecondaryOrAnEarlierSessionAreNotCounted() throws Exception {
        playPk();
        // A first frame from 2002 arrives before that channel is stopped.
        host.rtc("onFirstRemoteVideoFrame", "2002", "720", "1280", "80");
        assertEquals(0, call("forceStopSecondaryChannel", null));
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "2003", "dstToken", "pk-token", "dstTargetUid", 2003, "uid", 5001)));
        host.idle(100);
        host.rtc("onFirstRemoteVideoFrame", "2003", "720", "1280", "80");
        // Channel 2003's first frame reports a count of 1, so the frame from the stopped 2002 was
        // not counted.
        assertEquals(1, data("firstFrame").get("firstFrameCount"));
        assertEquals(0, call("stopPlay", null));
        play(4, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001,
                "dstRtmpUrl", "rtmp://pull.example/live/2004", "dstTargetUid", 2004));
        // After stopPlay and a new mode 4 session, the latest firstFrame event still reports a
        // count of 1, not one carried over from the earlier session.
        assertEquals(1, data("firstFrame").get("firstFrameCount"));
    }

    @Test
    public void roomSwitchRotatesTheSlotsCleansUpAndAnswersAfterTheCleanup() {
        playPk();
        assertEquals(0, call("notifyRoomSwitch", args("roomId", "3003", "isNext", true)));
        // Moving on to room 3003 from PK reports main slot index 1, sub slot index 4, playMode
        // RTC_RTC and isPKMode false.
        assertEquals(args("mainSlotIndex", 1, "subSlotIndex", 4, "isPKMode", false, "playMode", "RTC_RTC"), data("onSlotChanged"));
        assertEquals(0, call("updateCurrentRoomId", args("roomId", 3003)));
        assertEquals(0, call("cleanupForRoomSwitch", null)); // PlayerManager 清理完成回调后才应答
        host.idle(100);
        // After cleanup no channel stays joined, and PlayerManager's mode is back to 0.
        assertTrue(RtcEngine.current().channels.isEmpty());
        assertEquals(0, PlayerManager.getInstance().getPlayMode());

        assertEquals(0, call("clearCooldownProtection", args("reason", "房间切换")));
        // With cooldown protection cleared, SINGLE is accepted, and the left half takes the full
        // container width.
        assertEquals(0, call("switchLayoutMode", args("targetMode", "SINGLE")));
        host.idle(100);
        assertEquals(view.getLayoutContainer().getWidth(), view.getLayoutContainer().getLeftVideoContainer().getWidth());
        assertEquals(0, call("notifyRoomSwitch", args("roomId", "1001", "isNext", false)));
        // Going back (isNext false) to room 1001 reports main slot index 0.
        assertEquals(0, data("onSlotChanged").get("mainSlotIndex"));
        assertEquals(0, call("preloadRooms", args("roomIds", Arrays.asList("4004", "5005"))));
        // An empty roomIds list is answered with 2 instead of 0.
        assertEquals(2, call("preloadRooms", args("roomIds", Collections.emptyList())));
    }

    @Test
    public void rtmpSecondaryOfMode4PlaysOnTheSubSlot() {
        play(4, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001,
                "dstRtmpUrl", "rtmp://pull.example/live/2002", "dstTargetUid", 2002));
        // Mode 4 joins RTC channel 1001 and plays dstRtmpUrl for opponent 2002 into the sub slot's
        // cloud view.
        assertSame(view.getSubCloudVideoView(), PlayerManager.getInstance().rtmpPlayer.cloudVideoView);
        assertEquals("rtmp_player_1", data("onFirstFrame").get("playerId"));
        // A new RTMP secondary keeps the player playing. forceStopSecondaryChannel stops it at
        // once, with no idle in between.
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtmp", "dstRtmpUrl", "rtmp://pull.example/live/2003", "dstTargetUid", 2003)));
        host.idle(100);
        assertTrue(PlayerManager.getInstance().rtmpPlayer.isPlaying());
        assertEquals(0, call("forceStopSecondaryChannel", null));
        assertFalse(PlayerManager.getInstance().rtmpPlayer.isPlaying());
    }

    @Test
    public void switchingBetweenTheMixedPkModesKeepsTheSlotsSideBySide() {
        play(4, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001,
                "dstRtmpUrl", "rtmp://pull.example/live/2002", "dstTargetUid", 2002));
        // Switching from mode 4 to mode 6 keeps the main slot on the left and the valid sub slot
        // on the right.
        assertEquals(0, call("setPlayMode", args("playMode", 6)));
        host.idle(300);
        PlayerLayoutContainer container = view.getLayoutContainer();
        assertSame(container.getLeftVideoContainer(), VideoViewManager.getInstance().getMainSlot().getContainer().getParent());
        assertSame(container.getRightVideoContainer(), VideoViewManager.getInstance().getValidSubSlot().getContainer().getParent());
    }

    @Test
    public void aSubSlotCleanedForTheNextRoomStillGetsItsSecondaryParameters() {
        playPk();
        assertEquals(0, call("cleanupForRoomSwitch", null)); // 副槽位被清理以便复用
        host.idle(100);
        // A fresh mode 2 session then reuses the sub slot that was cleaned for the next room.
        play(2, args("rtmpUrl", "rtmp://pull.example/live/3003"));
        assertEquals(0, call("setPlayMode", args("playMode", 6))); // 副槽位半屏时对方 UID 尚未就绪
        host.idle(300);
        assertEquals(0, call("updateSecondaryChannel", args("type", "rtc", "dstChannelId", "2002", "dstToken", "pk-token", "dstTargetUid", 2002, "uid", 5001)));
        assertFalse(VideoViewManager.getInstance().getValidSubSlot().waitingParams); // secondaryChannelReady 到达了等待的槽位
    }

    @Test
    public void tokensAreRenewedInTheEngineAndForceLeaveLeavesEveryChannel() {
        playPk();
        RtcEngine engine = RtcEngine.current();
        // renewToken with channelType main updates channel 1001's token in the engine; secondary
        // updates channel 2002's.
        assertEquals(0, call("renewToken", args("channelType", "main", "token", "new-token")));
        assertEquals("new-token", engine.channels.get("1001").token);
        assertEquals(0, call("renewToken", args("channelType", "secondary", "token", "new-pk-token")));
        assertEquals("new-pk-token", engine.channels.get("2002").token);

        // forceLeaveAllChannels empties the engine's channel map, clears mainChannelId and resets
        // PlayerManager's mode to 0.
        assertEquals(0, call("forceLeaveAllChannels", null));
        host.idle(100);
        assertTrue(engine.channels.isEmpty());
        assertNull(engine.mainChannelId);
        assertEquals(0, PlayerManager.getInstance().getPlayMode());
    }

    @Test
    public void firstFramesAreHeldWhileAnimatingAndSentAfter() throws Exception {
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));
        // While animating is true, a first frame sends no firstFrame event. Setting it false sends
        // the held event with uid 1001.
        assertEquals(0, call("setAnimatingState", args("isAnimating", true)));
        host.rtc("onFirstRemoteVideoFrame", "1001", "720", "1280", "120");
        assertTrue(host.events("firstFrame").isEmpty());
        assertEquals(0, call("setAnimatingState", args("isAnimating", false)));
        assertEquals(1001, data("firstFrame").get("uid"));
    }
}
