/*
 * Plays real gift files through the plugin's playEffect and checks the shared EffectManager
 * singleton. While an effect runs, its effectContainer must sit inside the created video view and
 * hold the widget for the effect type. The taskIds carried by effectComplete and effectError
 * events show which tasks ended and in what order. Tests wait out the file durations by idling
 * past them instead of hooking into playback.
 */
package app.privatechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGAImageView;
import com.tencent.qgame.animplayer.AnimView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.plugin.FlutterPlayerPlugin;
import example.PluginHost;
import webp.WebpAnimation;

/** 特效经 FlutterPlayerPlugin 的 playEffect/stopEffect 到 EffectManager 的队列；示例：rose.svga 500ms，rocket.mp4 600ms，heart.webp 400ms */
@RunWith(RobolectricTestRunner.class)
public class EffectManagerTest {
    private static final String CHANNEL = "flutter_player_kit_v2";
    private final PluginHost host = new PluginHost();
    private View videoView;

    @Before
    public void setUp() {
        host.start(new FlutterPlayerPlugin());
    }

    /**
     * initialize runs with only an appId, and the video view is created after it.
     */
    private void initialize() {
        host.call(CHANNEL, "initialize", Map.of("appId", "x"));
        videoView = host.createView("flutter_player_video_view", 1, null).getView();
    }

    /**
     * fullScreen and waterMaskName are fixed, so only url, effect type and priority vary between
     * calls.
     */
    private PluginHost.Reply call(String url, String effectType, int priority) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("effectType", effectType);
        args.put("priority", priority);
        args.put("fullScreen", true);
        args.put("waterMaskName", "logo");
        return host.call(CHANNEL, "playEffect", args);
    }

    /**
     * Asserts the reply's success flag and returns the assigned taskId, which is later matched
     * against end events.
     */
    private String play(String url, String effectType, int priority) {
        Map<?, ?> reply = (Map<?, ?>) call(url, effectType, priority).value;
        assertEquals(true, reply.get("success"));
        return (String) reply.get("taskId");
    }

    /** 发到 Flutter 的 effectComplete / effectError 事件里的 taskId，按发送顺序 */
    private List<Object> ended(String method) {
        List<Object> ids = new ArrayList<>();
        for (PluginHost.Event e : host.events(method)) ids.add(((Map<?, ?>) ((Map<?, ?>) e.arguments).get("data")).get("taskId"));
        return ids;
    }

    private FrameLayout container() {
        return EffectManager.getInstance().effectContainer;
    }

    /**
     * Resolved against the working directory, so the gift files are read from example/gift under
     * it.
     */
    private static String path(String name) {
        return new File("example/gift/" + name).getAbsolutePath();
    }

    /**
     * After 100 ms the container is attached under the video view, and its top child passes the
     * type check. Another 800 ms, past files of 400 to 600 ms, ends with exactly this taskId
     * completed and the container emptied.
     */
    private void playsInTheVideoViewToCompletion(String file, String effectType, Predicate<View> shown) {
        initialize();
        String taskId = play(path(file), effectType, 0);
        host.idle(100);
        assertSame(videoView, container().getParent());
        assertTrue(container().isAttachedToWindow());
        assertTrue(shown.test(container().getChildAt(container().getChildCount() - 1)));
        host.idle(800);
        assertEquals(List.of(taskId), ended("effectComplete"));
        assertEquals(0, container().getChildCount());
    }

    @Test
    public void svgaPlaysToCompletion() {
        playsInTheVideoViewToCompletion("rose.svga", "svga", v -> v instanceof SVGAImageView);
    }

    @Test
    public void vapPlaysToCompletion() {
        playsInTheVideoViewToCompletion("rocket.mp4", "vap", v -> v instanceof AnimView);
    }

    @Test
    public void webpPlaysToCompletion() {
        playsInTheVideoViewToCompletion("heart.webp", "webp", v -> ((ImageView) v).getDrawable() instanceof WebpAnimation);
    }

    @Test
    public void unknownTypeAndMissingFilesEndInEffectError() {
        initialize();
        List<String> ids = List.of(play(path("rose.svga"), "gif", 0),
                play(path("missing.svga"), "svga", 0), play(path("missing.mp4"), "vap", 0), play(path("missing.webp"), "webp", 0));
        host.idle(300);
        assertEquals(new HashSet<>(ids), new HashSet<>(ended("effectError")));
        assertTrue(ended("effectComplete").isEmpty());
    }

    @Test
    public void stopEffectStopsThePlayingSvga() {
        initialize();
        String taskId = play(path("rose.svga"), "svga", 0);
        host.idle(100);
        // The SVGA widget is read from the manager once playback has started.
        SVGAImageView svga = (SVGAImageView) EffectManager.getInstance().svgaPlayer;
        assertTrue(svga.isAnimating());
        // stopEffect returns 0 and halts the animation at once. Even 800 ms later no
        // effectComplete is sent and the container is empty.
        assertEquals(0, host.call(CHANNEL, "stopEffect", Map.of("taskId", taskId)).value);
        assertFalse(svga.isAnimating());
        host.idle(800);
        assertEquals(0, container().getChildCount());
        assertTrue(ended("effectComplete").isEmpty());
    }

    @Test
    public void stopAllEffectsStopsAndRemovesThePlayingSvgaAndWebp() {
        initialize();
        // Each round plays one effect, stops everything, then idles 0 ms so posted removals run,
        // leaving the container empty.
        for (String[] effect : new String[][] {{"rose.svga", "svga"}, {"heart.webp", "webp"}}) {
            play(path(effect[0]), effect[1], 0);
            host.idle(100);
            assertEquals(1, container().getChildCount());
            assertEquals(0, host.call(CHANNEL, "stopAllEffects", null).value);
            host.idle(0);
            assertEquals(0, container().getChildCount());
        }
        host.idle(800);
        assertTrue(ended("effectComplete").isEmpty());
    }

    @Test
    public void higherPriorityRunsFirst() {
        initialize();
        // rose.svga starts first, then heart.webp at priority 1 and rocket.mp4 at priority 5 queue
        // behind it, so the completion order is playing, high, low. The 100 + 2000 ms idled covers
        // 500 + 600 + 400 = 1500 ms of playback.
        String playing = play(path("rose.svga"), "svga", 0);
        host.idle(100);
        String low = play(path("heart.webp"), "webp", 1);
        String high = play(path("rocket.mp4"), "vap", 5);
        host.idle(2000);
        assertEquals(List.of(playing, high, low), ended("effectComplete"));
    }
}
