/*
 * Exercises the layout rules shared by PlayerManager.setPlayMode, RoomStateMachine and the two
 * gateways. Mode 3 puts the machine in PK. A move to mode 1 is refused inside a guard window after
 * the PK request, then passes through PENDING_SINGLE_FROM_PK before SINGLE. Confirming SINGLE
 * starts a cooldown that refuses a new PK. Tests shift pkRequestTime and singleConfirmTime by hand
 * instead of waiting for them.
 */
package app.privatechat;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.privatechat.RoomStateMachine.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LayoutRulesTest {

    /**
     * A new controller and machine go into the static instance fields for every test, so timing
     * and state do not carry over; PlayerManager stays the shared singleton.
     */
    private final PkTimingController timing = PkTimingController.instance = new PkTimingController();
    private final RoomStateMachine machine = RoomStateMachine.instance = new RoomStateMachine();
    private final PlayerManager player = PlayerManager.getInstance();

    @Before
    public void noViewLeftByOtherTests() {
        player.currentVideoView = null;
        player.currentPlayMode = 0; // 网关也看播放器的模式：不继承上一个测试留下的 PK 模式
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void singleAfterPkIsGuardedThenPendingThenConfirmedWithCooldown() {
        player.setPlayMode(3, false);
        assertEquals(State.PK, machine.getState());
        timing.pkRequestTime = System.currentTimeMillis(); // 保护窗口按真实时间计：不让机器负载拖出窗口
        // A single request right after the PK request is ignored, and the state stays PK.
        player.setPlayMode(1, false);
        assertEquals(State.PK, machine.getState());

        // Shifting the PK request 501 ms into the past moves it outside the guard window, so the
        // same request becomes pending. After 200 ms the machine confirms SINGLE and records
        // singleConfirmTime.
        timing.pkRequestTime -= 501;
        player.setPlayMode(1, false);
        assertEquals(State.PENDING_SINGLE_FROM_PK, machine.getState());
        idle(200);
        assertEquals(State.SINGLE, machine.getState());
        assertTrue(timing.singleConfirmTime > 0);
        timing.singleConfirmTime = System.currentTimeMillis(); // 冷却窗口同上
        // Inside the cooldown the PK request is refused; shifting the confirmation 201 ms back
        // ends the cooldown, and PK is accepted.
        player.setPlayMode(3, false);
        assertEquals(State.SINGLE, machine.getState());
        timing.singleConfirmTime -= 201;
        player.setPlayMode(3, false);
        assertEquals(State.PK, machine.getState());

        timing.pkRequestTime -= 501;
        // A single request made directly on the machine while the player is still in mode 3 does
        // not leave PK, even after 200 ms.
        machine.requestLayout(1, "single");
        idle(200);
        assertEquals(State.PK, machine.getState());
    }

    @Test
    public void pkRequestWhileSingleIsPendingIsRefusedAndThePlayerForcedToSingle() {
        player.setPlayMode(3, false);
        timing.pkRequestTime -= 501;
        machine.requestLayout(1, "single");
        // While single is pending, a PK request is refused. Idling then runs the pending step,
        // which sets the player to mode 1 and confirms SINGLE.
        machine.requestLayout(3, "pk");
        assertEquals(State.PENDING_SINGLE_FROM_PK, machine.getState());
        idle(0);
        assertEquals(1, player.getPlayMode());
        assertEquals(State.SINGLE, machine.getState());
    }

    @Test
    public void gatewaysBlockWhatContradictsTheState() {
        LayoutGateway layout = new LayoutGateway();
        VisibilityGateway visibility = new VisibilityGateway();
        // In SINGLE, PK layouts and the visibility request (1, true, false) are refused, while the
        // single layout and (0, true, true) pass.
        machine.markActualLayoutApplied(1, "test");
        assertFalse(layout.requestPkLayout(100, 300, 400, "test"));
        assertFalse(layout.requestSwitchLayoutMode("PK_DUAL", true, "test"));
        assertTrue(layout.requestSingleLayout("test"));
        assertFalse(visibility.requestVisibility(1, true, false, "test"));
        assertTrue(visibility.requestVisibility(0, true, true, "test"));

        // In PK the single layout is refused and the PK layout passes. For visibility, (1, false,
        // false) is refused and (1, true, false) passes.
        machine.markActualLayoutApplied(3, "test");
        assertTrue(layout.requestPkLayout(100, 300, 400, "test"));
        assertFalse(layout.requestSingleLayout("test"));
        assertFalse(visibility.requestVisibility(1, false, false, "test"));
        assertTrue(visibility.requestVisibility(1, true, false, "test"));

        // The state field is set directly. While pending, a switch to "single" is refused, while
        // visibility (1, false, false) is now allowed.
        machine.state = State.PENDING_SINGLE_FROM_PK;
        assertFalse(layout.requestSwitchLayoutMode("single", true, "test"));
        assertTrue(visibility.requestVisibility(1, false, false, "test"));
    }

    @Test
    public void singleLayoutIsRefusedWhileThePlayerIsInPkBeforeTheMachineIs() {
        machine.markActualLayoutApplied(1, "test");
        // The machine stays SINGLE through the cooldown while the player is in mode 3, and both
        // single requests, in either spelling, are refused.
        timing.singleConfirmTime = System.currentTimeMillis(); // SINGLE 冷却期内：状态机暂不切到 PK
        player.setPlayMode(3, false);
        assertEquals(State.SINGLE, machine.getState());
        LayoutGateway layout = new LayoutGateway();
        assertFalse(layout.requestSingleLayout("test"));
        assertFalse(layout.requestSwitchLayoutMode("SINGLE", true, "test"));
    }
}
