/*
 * Tests the three timed windows of PkTimingController. Each window is opened with its record or
 * enter call, and then the stored start time is moved back past the window's length, so no test
 * has to sleep.
 */
package app.privatechat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PkTimingControllerTest {

    private final PkTimingController timing = new PkTimingController();

    @Test
    public void pkGuardWindowOpensOnRequestAndClosesAfter500ms() {
        assertFalse(timing.isInPkGuardWindow());
        timing.recordPkRequestTime();
        assertTrue(timing.isInPkGuardWindow());
        // Moving the request 501 ms into the past puts it one millisecond beyond the 500 ms guard,
        // so the check must now report the window closed.
        timing.pkRequestTime -= 501;
        assertFalse(timing.isInPkGuardWindow());
    }

    @Test
    public void singleCooldownIsNotRecordedDuringRoomSwitch() {
        // While room-switch mode is on, the confirm time is not recorded, so the 200 ms cooldown
        // stays closed. It opens only for a confirm made after exitRoomSwitchMode.
        timing.enterRoomSwitchMode();
        timing.recordSingleConfirmTime();
        assertFalse(timing.isInSingleCooldownWindow());
        timing.exitRoomSwitchMode();
        timing.recordSingleConfirmTime();
        assertTrue(timing.isInSingleCooldownWindow());
        timing.singleConfirmTime -= 201;
        assertFalse(timing.isInSingleCooldownWindow());
    }

    @Test
    public void roomSwitchAndForceRestoreWindowsEndThemselvesAfter1s() {
        timing.enterRoomSwitchMode();
        timing.forceRestorePk();
        assertTrue(timing.isInRoomSwitchWindow());
        assertTrue(timing.isForceRestoreActive());
        timing.roomSwitchTime -= 1001;
        timing.forceRestoreTime -= 1001;
        assertFalse(timing.isInRoomSwitchWindow());
        // Nothing else runs between the clock shift and these reads, so the window checks
        // themselves must be what cleared the mode and force-restore flags once 1000 ms had
        // passed.
        assertFalse(timing.inRoomSwitchMode);
        assertFalse(timing.isForceRestoreActive());
        assertFalse(timing.forceRestoreActive);
    }
}
