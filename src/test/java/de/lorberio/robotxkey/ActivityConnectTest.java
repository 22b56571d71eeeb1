/*
 * Drives the connection-check screen under Robolectric against the Txc reached through the
 * shadowed Bluetooth socket, and compares the log it shows with the expected message sequence.
 * Each test first chooses the Txc, may switch it off or into its correcting mode, and then builds
 * the activity, whose checks run on background threads. The helpers run the main looper so updates
 * posted by those threads are applied. They then read the log list and wait either for the retry
 * button or for the activity to finish and start the controller screen.
 */
package de.lorberio.robotxkey;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import de.lorberio.robotxkey.activities.ActivityConnect;
import de.lorberio.robotxkey.activities.ActivityController;
import de.lorberio.robotxkey.stubs.Txc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityConnectTest {
    /**
     * Kept so tests can pause and resume the activity in the middle of a check; start() must run
     * before any helper reads this or activity.
     */
    private org.robolectric.android.controller.ActivityController<ActivityConnect> controller;
    private ActivityConnect activity;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with a fresh shared Connection, Bluetooth on
        // and the Txc chosen; without it, links and modes from an earlier test would carry over.
        Phone.chooseTxc();
    }

    private void start() {
        // setup() runs create, start and resume, so the check threads already begin here.
        controller = Robolectric.buildActivity(ActivityConnect.class).setup();
        activity = controller.get();
    }

    /** The log's messages, after checking that each row starts with its HH:mm:ss time. */
    private List<String> log() {
        List<String> messages = new ArrayList<>();
        for (String row : Phone.rows(activity.listviewBluetooth, R.id.textviewConnectListviewTime, R.id.textviewConnectListviewMessage)) {
            // The time prefix is eight characters plus one space, so substring(9) leaves only the
            // message; a row "12:03:59 x" gives "x".
            assertTrue(row, row.matches("\\d\\d:\\d\\d:\\d\\d .+"));
            messages.add(row.substring(9));
        }
        return messages;
    }

    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids) {
            strings.add(activity.getString(id));
        }
        return strings;
    }

    private void awaitButtons() throws InterruptedException {
        // Polls the main looper for up to 15 seconds until retry shows; the spinner must then
        // already be hidden, so the check has stopped rather than still running.
        assertTrue(Phone.waitFor(() -> activity.buttonRetry.getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, activity.progressbarLoading.getVisibility());
    }

    /** Pauses the screen while the thread sleeps in a step, and checks that it offers no retry. */
    private void pauseDuring(Thread step) throws InterruptedException {
        // TIMED_WAITING means the thread sits in a timed wait such as a sleep, so the pause lands
        // in the middle of a step rather than between steps.
        assertTrue(Phone.waitFor(() -> step.getState() == Thread.State.TIMED_WAITING, 10000));
        controller.pause();
        // The join lets the step end after the pause, and idling runs anything it posted; retry
        // must still be hidden, so a step cut short by the pause offers no failure.
        step.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.buttonRetry.getVisibility());
        // Resuming must start the work again, which the next pauseDuring or awaitSuccess then
        // watches.
        controller.resume();
    }

    private void awaitSuccess() throws InterruptedException {
        assertTrue(Phone.waitFor(activity::isFinishing, 10000));
        // The success path logs seven messages in this order: connection, acknowledgement and echo
        // each checked then valid, then success.
        assertEquals(strings(R.string.ActivityConnect_Concheck, R.string.ActivityConnect_Convalid,
                R.string.ActivityConnect_Ackcheck, R.string.ActivityConnect_Ackvalid, R.string.ActivityConnect_Echockeck,
                R.string.ActivityConnect_Echovalid, R.string.ActivityConnect_Success), log());
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // give the next one or null.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivityController.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void checkSucceedsAndOpensController() throws Exception {
        start();
        awaitSuccess();
    }

    @Test
    public void switchedOffTxcOffersRetryWhichThenSucceeds() throws Exception {
        // Powered off, the Txc refuses connections, so the check stops after its first step with a
        // connection error and offers retry but no correct button.
        Txc.setPowered(false);
        start();
        awaitButtons();
        assertEquals(strings(R.string.ActivityConnect_Concheck, R.string.ActivityConnect_Conerror), log());
        assertEquals(View.GONE, activity.buttonCorrect.getVisibility());
        Txc.setPowered(true);
        activity.buttonRetry.performClick();
        awaitSuccess();
    }

    @Test
    public void missingAckOffersCorrectThenRetrySucceeds() throws Exception {
        // In correcting mode the Txc sends nothing on connecting, so the acknowledgement step
        // fails and the correct button is offered.
        Txc.setNeedsCorrecting(true);
        start();
        awaitButtons();
        assertEquals(strings(R.string.ActivityConnect_Concheck, R.string.ActivityConnect_Convalid,
                R.string.ActivityConnect_Ackcheck, R.string.ActivityConnect_Ackerror), log());
        assertEquals(View.VISIBLE, activity.buttonCorrect.getVisibility());
        activity.buttonCorrect.performClick();
        // Retry is hidden by hand so awaitButtons waits for the correct step to show it again
        // instead of returning at once on the old state.
        activity.buttonRetry.setVisibility(View.GONE);
        awaitButtons();
        // The expected log holds only the two correcting messages, so the correct step starts the
        // log afresh.
        assertEquals(strings(R.string.ActivityConnect_Corrcheck, R.string.ActivityConnect_Corrvalid), log());
        assertEquals(View.GONE, activity.buttonCorrect.getVisibility());
        // After a successful correct the Txc gives framed mode to new connections, so this retry's
        // fresh link gets its acknowledgement and succeeds.
        activity.buttonRetry.performClick();
        awaitSuccess();
    }

    @Test
    public void pauseDuringCorrectOrCheckShowsNoRetryAndResumeChecksAgain() throws Exception {
        Txc.setNeedsCorrecting(true);
        start();
        awaitButtons();
        activity.buttonCorrect.performClick();
        // Pauses first during the correcting thread's timed wait and then during the connection
        // thread's; each resume must restart the work so the test still ends in success.
        pauseDuring(activity.threadCorrect);
        pauseDuring(activity.threadConnect);
        awaitSuccess();
    }
}
