/*
 * Runs the whole app path once as its user would. It bonds the Txc, taps its row in the device
 * list, lets the connection check run, then opens the controller and holds the buttons named in
 * the "buttons" system property. Each next screen is built from the intent the previous one
 * started, and the previous screen is paused before and stopped after, in Android's order for
 * switching activities. It prints the device list, the check log and the last payload the Txc
 * received.
 */
package de.lorberio.robotxkey;

import android.content.Intent;
import android.widget.ListView;

import de.lorberio.robotxkey.activities.ActivityConnect;
import de.lorberio.robotxkey.activities.ActivityController;
import de.lorberio.robotxkey.activities.ActivityMain;
import de.lorberio.robotxkey.stubs.Txc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric with the TXC stand-in bonded and acts as its user.
 * Not part of the plain test run; `mvn -q test -Dtest=Start -Dbuttons=1,5` runs it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Phone.reset();
        Phone.bond(Phone.device(Txc.NAME, Txc.MAC));

        org.robolectric.android.controller.ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ListView devices = main.get().listviewBluetooth;
        List<String> rows = Phone.rows(devices, R.id.textviewMainListviewName, R.id.textviewMainListviewMac);
        System.out.println("Device list:");
        rows.forEach(row -> System.out.println("  " + row));
        int txc = rows.indexOf(Txc.NAME + " " + Txc.MAC);
        // The row index serves as both position and id.
        devices.performItemClick(devices.getChildAt(txc), txc, txc);

        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        org.robolectric.android.controller.ActivityController<ActivityConnect> connect = Robolectric.buildActivity(ActivityConnect.class, intent).setup();
        main.stop();
        // The result is ignored; a check that does not finish within 15 seconds shows up as the
        // failed assertion on the started intent below.
        Phone.waitFor(connect.get()::isFinishing, 15000);
        System.out.println("Connection check:");
        Phone.rows(connect.get().listviewBluetooth, R.id.textviewConnectListviewTime, R.id.textviewConnectListviewMessage)
            .forEach(row -> System.out.println("  " + row));
        intent = shadowOf(connect.get()).getNextStartedActivity();
        assertNotNull("the connection check did not open the controller", intent);

        connect.pause();
        org.robolectric.android.controller.ActivityController<ActivityController> controller = Robolectric.buildActivity(ActivityController.class, intent).setup();
        connect.stop().destroy();
        System.out.println("Controller: " + controller.get().textviewCounterpart.getText());
        String named = System.getProperty("buttons", "").trim();
        // The property is split on commas or whitespace, so "1,5" and "1 5" both hold buttons 1
        // and 5, counted from 1; an empty property holds none.
        for (String button : named.isEmpty() ? new String[0] : named.split("[,\\s]+")) {
            controller.get().buttonHandle.get(Integer.parseInt(button) - 1).setPressed(true);
        }
        System.out.println("Holding buttons: " + (named.isEmpty() ? "none" : named));
        // Runs the main looper for about a second, giving the controller's thread time to send the
        // held buttons before the payload is printed.
        Phone.waitFor(() -> false, 1000);
        System.out.println("Last payload received by the TXC: " + Arrays.toString(Txc.lastPayload()));
        // Pausing ends the controller's sending thread, as ActivityControllerTest checks.
        controller.pause();
    }
}
