package app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.player.VideoView;
import app.privatechat.PlayerManager;
import example.PluginHost;
import io.agora.rtc2.RtcEngine;

/** 播放器插件的作业经 PluginHost、通道 flutter_player_kit_v2 与平台视图 flutter_player_video_view 1 */
@RunWith(RobolectricTestRunner.class)
public class FlutterPlayerPluginTest {
    private static final String CHANNEL = "flutter_player_kit_v2";
    private final PluginHost host = new PluginHost();
    private VideoView view;

    @Before
    public void setUp() {
        host.start(new FlutterPlayerPlugin());
        view = (VideoView) host.createView("flutter_player_video_view", 1, new HashMap<>());
    }

    @After
    public void tearDown() {
        host.call(CHANNEL, "dispose", null);
    }

    private static HashMap<String, Object> args(Object... pairs) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private Object call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments).value;
    }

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
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "startPlay", args("params", args())).errorCode);
        assertEquals(0, call("initialize", args("appId", "demo-app-id", "params", args())));
        assertEquals(4, call("initialize", args("appId", "demo-app-id", "params", args())));
    }

    @Test
    public void rtcRoomBindsTheTargetToTheMainSlotAndForwardsItsFirstFrame() throws Exception {
        play(1, args("channelId", "1001", "token", "demo-token", "uid", 5001, "targetUid", 1001));

        RtcEngine engine = RtcEngine.current();
        assertEquals("1001", engine.mainChannelId);
        assertSame(view.getMainTextureView(), engine.remoteCanvases.get(1001).view);
        host.rtc("onFirstRemoteVideoFrame", "1001", "720", "1280", "120");
        assertEquals(1001, data("firstFrame").get("uid"));
        assertEquals("rtc_main", data("firstFrame").get("source"));
    }

    @Test
    public void rtmpUrlPlaysIntoTheMainSlotAndSendsOnFirstFrame() {
        play(2, args("rtmpUrl", "rtmp://pull.example/live/2002", "targetUid", 2002));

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
        assertEquals(args("playMode", 2, "description", "Single RTMP"), call("getCurrentPlayMode", null));

        assertEquals(0, call("pausePlay", null));
        assertEquals("PAUSED", ((Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"))).get("currentState"));
        assertEquals(0, call("resumePlay", null));
        assertEquals(0, call("stopPlay", null));
        assertEquals("STOPPED", ((Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"))).get("currentState"));
        assertEquals("PLAYER_NOT_FOUND", host.call(CHANNEL, "getPlayerState", args("playerId", "rtc_main")).errorCode);

        assertEquals(0, call("dispose", null));
        assertEquals("NOT_INITIALIZED", host.call(CHANNEL, "pausePlay", null).errorCode);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void emptyRtmpUrlGivesOnPlayError() {
        play(2, args("rtmpUrl", ""));

        assertEquals(-1, data("onPlayError").get("errorCode"));
        Map<String, Object> state = (Map<String, Object>) call("getPlayerState", args("playerId", "rtmp_player_1"));
        assertEquals("ERROR", state.get("currentState"));
        assertEquals(-1, state.get("errorCode"));
    }
}
