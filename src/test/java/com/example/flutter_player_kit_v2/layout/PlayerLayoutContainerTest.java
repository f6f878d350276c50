/*
 * Lays out a PlayerLayoutContainer at exactly 1080 by 1920 pixels and checks where the main and
 * sub views land in each of three layout modes. Positions are read through each view's parent,
 * because the container places the views inside slot containers.
 */
package com.example.flutter_player_kit_v2.layout;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutContainerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PlayerLayoutContainer container = new PlayerLayoutContainer(context);
    private final View main = new View(context);
    private final View sub = new View(context);

    /** 屏幕上的位置：left, top, right, bottom（相对容器） */
    private int[] bounds(View v) {
        // Adds only one level of offset: the slot's position in the container plus the view's
        // position in the slot. This holds only while the slot is a direct child of the container.
        View parent = (View) v.getParent();
        int left = parent.getLeft() + v.getLeft(), top = parent.getTop() + v.getTop();
        return new int[] {left, top, left + v.getWidth(), top + v.getHeight()};
    }

    private void layout() {
        container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1080, 1920);
    }

    @Test
    public void eachModePlacesMainAndSubSlotsByItsRule() {
        float d = context.getResources().getDisplayMetrics().density;
        // Layout runs before and after assignViews, so the views added by it are measured and
        // placed before their bounds are read.
        layout();
        container.assignViews(new View[] {main, sub}, PlayerLayoutContainer.LayoutMode.SINGLE);
        layout();
        assertArrayEquals(new int[] {0, 0, 1080, 1920}, bounds(main));
        assertEquals(View.GONE, container.getRightVideoContainer().getVisibility());

        // The PK top and height are multiplied by the display density and truncated, as the
        // expected values below show. The two halves then split the 1080 width at 540.
        container.setPkLayoutParams(100, 300);
        container.setLayoutMode(PlayerLayoutContainer.LayoutMode.PK_DUAL, false);
        layout();
        int top = (int) (100 * d), bottom = top + (int) (300 * d);
        assertArrayEquals(new int[] {0, top, 540, bottom}, bounds(main));
        assertArrayEquals(new int[] {540, top, 1080, bottom}, bounds(sub));

        // Traced with the numbers given: the left edge is 1080 - 20 - 200 = 860, the right edge is
        // 1060, the top is 50 and the bottom is 50 + 300 = 350. These expected bounds use the
        // numbers without density scaling.
        container.setSmallWindowParams(200, 300, 50, 20);
        container.setLayoutMode(PlayerLayoutContainer.LayoutMode.PRIVATE_CHAT, false);
        layout();
        assertArrayEquals(new int[] {0, 0, 1080, 1920}, bounds(main));
        assertArrayEquals(new int[] {860, 50, 1060, 350}, bounds(sub));
        // In private-chat mode the right slot is INVISIBLE, where single mode made it GONE.
        assertEquals(View.INVISIBLE, container.getRightVideoContainer().getVisibility());
    }
}
