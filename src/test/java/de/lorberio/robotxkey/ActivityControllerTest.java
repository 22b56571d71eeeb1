/*
 * Tests the controller screen, which keeps sending the held buttons to the Txc over the already
 * checked link and shows an error toast when the link drops. setUp leaves the shared Connection
 * connected and acknowledged, as a passed check would, before it builds the activity.
 */
package de.lorberio.robotxkey;

import de.lorberio.robotxkey.activities.ActivityController;
import de.lorberio.robotxkey.connection.Connection;
import de.lorberio.robotxkey.stubs.Txc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityControllerTest {
    private org.robolectric.android.controller.ActivityController<ActivityController> controller;
    private ActivityController activity;

    /** Linked as the connection check leaves it, then the controller opened. */
    @Before
    public void setUp() throws Exception {
        Phone.chooseTxc();
        // getConnack reads the Txc's acknowledgement frame; boolValid must be true so the screen
        // starts with a working link.
        Connection.obtain().connect();
        Connection.obtain().getConnack();
        assertTrue(Connection.obtain().boolValid);
        controller = Robolectric.buildActivity(ActivityController.class).setup();
        activity = controller.get();
    }

    private void hold(int... buttons) throws InterruptedException {
        // One slot per button, 1 for held and 0 for released; hold(1, 5) expects
        // [1,0,0,0,1,0,0,0,0] as the last payload the Txc received.
        int[] payload = new int[9];
        // All nine are released first, so buttons held by an earlier call do not linger in the
        // expected payload.
        for (int index = 0; index < 9; index++) {
            activity.buttonHandle.get(index).setPressed(false);
        }
        for (int button : buttons) {
            activity.buttonHandle.get(button - 1).setPressed(true);
            payload[button - 1] = 1;
        }
        assertTrue(Phone.waitFor(() -> Arrays.equals(payload, Txc.lastPayload()), 5000));
    }

    @Test
    public void sendsHeldButtonsUntilPaused() throws Exception {
        assertEquals(Txc.NAME, activity.textviewCounterpart.getText().toString());
        hold(1, 5);
        hold(3, 7, 9);
        assertEquals(0, ShadowToast.shownToastCount());
        // Pausing must end the sending thread; the join waits up to five seconds for it.
        controller.pause();
        activity.threadBackground.join(5000);
        assertFalse(activity.threadBackground.isAlive());
    }

    @Test
    public void droppedLinkShowsErrorToast() throws Exception {
        // Switching off closes every live link, so the next send fails and the error toast must
        // show within ten seconds.
        Txc.setPowered(false);
        assertTrue(Phone.waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.ActivityController_Error)), 10000));
        controller.pause();
    }
}
