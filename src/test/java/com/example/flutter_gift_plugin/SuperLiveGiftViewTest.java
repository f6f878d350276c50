/*
 * Drives the gift view of FlutterGiftPlugin through a PluginHost. Each test starts the plugin and
 * creates view 5, calls play, stop and release methods on its channel, and advances the host clock
 * with idle. It then checks the completion events sent back and the children left in the view's
 * FrameLayout. A play call returns an id, and each completion event carries that id as its
 * argument, which is how the tests tell the animations apart.
 */
package com.example.flutter_gift_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.PluginHost;

/** 礼物视图的作业经 FlutterGiftPlugin 与通道 super_live_gift_kit_5；示例动画：rose.svga 500ms 一遍，rocket.mp4 600ms，heart.webp 400ms 一遍 */
@RunWith(RobolectricTestRunner.class)
public class SuperLiveGiftViewTest {
    /**
     * The channel name is the view type joined to the view id created in setUp; view 6 is reached
     * the same way through super_live_gift_kit_6.
     */
    private static final String CHANNEL = "super_live_gift_kit_5";
    private final PluginHost host = new PluginHost();
    private FrameLayout container;

    @Before
    public void setUp() {
        host.start(new FlutterGiftPlugin());
        // Animation views are added to this FrameLayout and are gone once they end or are stopped,
        // so the child count shows what is still on screen.
        container = (FrameLayout) host.createView("super_live_gift_kit", 5, null).getView();
    }

    /**
     * Builds the argument map every play method takes and returns the reply value, which is the
     * play id. waterMaskName is a comma-separated list; watermarkKeysAreHidden expects it split
     * into logo and petal with the space trimmed.
     */
    private Object play(String method, String file, int loops) {
        Map<String, Object> args = new HashMap<>();
        args.put("filename", file);
        args.put("waterMaskName", "logo, petal");
        args.put("loops", loops);
        args.put("fullScreen", true);
        return host.call(CHANNEL, method, args).value;
    }

    /**
     * Returns the argument of each event sent under the given method name, in the order sent; for
     * completion events these are the play ids.
     */
    private List<Object> sent(String method) {
        List<Object> ids = new ArrayList<>();
        for (PluginHost.Event e : host.events(method)) ids.add(e.arguments);
        return ids;
    }

    @Test
    public void playsEachKindToCompletion() {
        Object svga = play("playSvga", "example/gift/rose.svga", 1);
        Object vap = play("playVap", "example/gift/rocket.mp4", 1);
        Object webp = play("playWebp", "example/gift/heart.webp", 1);
        // 700 ms outlasts the longest single pass, the 600 ms VAP, so all three kinds have
        // finished and removed their views.
        host.idle(700);
        assertEquals(List.of(svga), sent("svgaComplete"));
        assertEquals(List.of(vap), sent("vapComplete"));
        assertEquals(List.of(webp), sent("webpComplete"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void overlappingVapsCompleteWithTheirOwnIdsAndViews() {
        Object first = play("playVap", "example/gift/rocket.mp4", 1);
        // The second VAP starts at 300 ms while the first is still running. The first ends at 600
        // ms and the second at 900 ms, and each reports its own id, in that order.
        host.idle(300);
        Object second = play("playVap", "example/gift/rocket.mp4", 1);
        host.idle(1000);
        assertEquals(List.of(first, second), sent("vapComplete"));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void stopEndsPlayingWithoutCompletion() {
        Object svga = play("playSvga", "example/gift/rose.svga", 1);
        Object webp = play("playWebp", "example/gift/heart.webp", 1);
        play("playVap", "example/gift/rocket.mp4", 1);
        // stopSvga and stopWebp take the id that play returned, while stopVap takes no argument.
        host.call(CHANNEL, "stopSvga", svga);
        host.call(CHANNEL, "stopWebp", webp);
        host.call(CHANNEL, "stopVap", null);
        host.idle(700);
        // A stopped animation sends nothing, not even its completion event.
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void stopAndReleaseAreAnswered() {
        Object svga = play("playSvga", "example/gift/rose.svga", 1);
        Object webp = play("playWebp", "example/gift/heart.webp", 1);
        assertTrue(host.call(CHANNEL, "stopSvga", svga).answered);
        assertTrue(host.call(CHANNEL, "stopWebp", webp).answered);
        assertTrue(host.call(CHANNEL, "stopVap", null).answered);
        assertTrue(host.call(CHANNEL, "release", null).answered);
    }

    @Test
    public void releaseStopsAll() {
        play("playSvga", "example/gift/rose.svga", 1);
        play("playVap", "example/gift/rocket.mp4", 1);
        play("playWebp", "example/gift/heart.webp", 1);
        host.call(CHANNEL, "release", null);
        host.idle(700);
        assertTrue(host.events.isEmpty());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void releaseOfAnotherViewLeavesThisViewPlaying() {
        Object svga = play("playSvga", "example/gift/rose.svga", 1);
        // View 6 is created and released while view 5 plays; the SVGA on view 5 must still
        // complete.
        host.createView("super_live_gift_kit", 6, null);
        host.call("super_live_gift_kit_6", "release", null);
        host.idle(700);
        assertEquals(List.of(svga), sent("svgaComplete"));
    }

    @Test
    public void loopsAreCounted() {
        Object svga = play("playSvga", "example/gift/rose.svga", 2);
        Object webp = play("playWebp", "example/gift/heart.webp", 2);
        // With two loops, the SVGA needs 1000 ms and the WebP 800 ms, so neither has finished at
        // 600 ms. Both have finished by 1100 ms.
        host.idle(600);
        assertTrue(host.events.isEmpty());
        host.idle(500);
        assertEquals(List.of(svga), sent("svgaComplete"));
        assertEquals(List.of(webp), sent("webpComplete"));
    }

    @Test
    public void watermarkKeysAreHidden() {
        play("playSvga", "example/gift/rose.svga", 1);
        SVGAImageView view = (SVGAImageView) container.getChildAt(0);
        // Each watermark name becomes a hidden key on the drawable's dynamic item; with fullScreen
        // set, the view scales with CENTER_CROP.
        assertEquals(Map.of("logo", true, "petal", true), ((SVGADrawable) view.getDrawable()).getDynamicItem().dynamicHidden);
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
    }

    @Test
    public void idsAreKeptApart() {
        int first = (int) play("playSvga", "example/gift/rose.svga", 1);
        Object webp = play("playWebp", "example/gift/heart.webp", 1);
        Object second = play("playSvga", "example/gift/rose.svga", 2);
        // The WebP play between the two SVGA plays does not advance the SVGA ids, so the second
        // SVGA id is the first plus one.
        assertEquals(first + 1, second);
        host.call(CHANNEL, "stopSvga", first);
        // After the first SVGA is stopped, only the second completes, and its two loops take 1000
        // ms of the 1100 ms idle.
        host.idle(1100);
        assertEquals(List.of(second), sent("svgaComplete"));
        assertEquals(List.of(webp), sent("webpComplete"));
    }

    @Test
    public void missingOrUnreadableFileNeverCompletes() throws Exception {
        // The temporary file holds plain text instead of animation data, so it is unreadable as
        // SVGA or WebP; the two missing paths do not exist at all.
        File bad = File.createTempFile("bad", ".svga");
        Files.writeString(bad.toPath(), "no frames here");
        play("playSvga", bad.getPath(), 1);
        play("playSvga", "example/gift/missing.svga", 1);
        play("playVap", "example/gift/missing.mp4", 1);
        play("playWebp", bad.getPath(), 1);
        host.idle(700);
        assertTrue(host.events.isEmpty());
        assertEquals(1, container.getChildCount()); // 只有代码照加的 VAP 视图
    }
}
