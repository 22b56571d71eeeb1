/*
 * Checks the device list screen. It lists bonded Bluetooth devices by name and address and reads
 * them again when Bluetooth turns on or refresh is pressed. Pair opens the system Bluetooth
 * settings, and tapping a row stores that device in the shared Connection and opens the connection
 * check. Bonded devices are set on Robolectric's Bluetooth shadow through Phone before the
 * activity is built, and Phone.reset gives each test a fresh Connection and Txc.
 */
package de.lorberio.robotxkey;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Toast;

import de.lorberio.robotxkey.activities.ActivityConnect;
import de.lorberio.robotxkey.activities.ActivityMain;
import de.lorberio.robotxkey.connection.Connection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    private static java.util.List<String> rows(ActivityMain activity) {
        // Each row reads as the name, a space, then the address.
        return Phone.rows(activity.listviewBluetooth, R.id.textviewMainListviewName, R.id.textviewMainListviewMac);
    }

    @Test
    public void listsBondedDevicesWithNameAndMac() {
        Phone.bond(Phone.device("Robot A", "00:11:22:33:44:01"), Phone.device("Robot B", "00:11:22:33:44:02"));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The test expects the screen to leave Bluetooth on after setup.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Arrays.asList("Robot A 00:11:22:33:44:01", "Robot B 00:11:22:33:44:02"), rows(activity));
    }

    @Test
    public void listsNothingWithoutBondedDevices() {
        // bond() with no arguments sets an empty bonded set, so the list must show no rows.
        Phone.bond();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(Collections.emptyList(), rows(activity));
    }

    @Test
    public void listIsReadAgainOnceBluetoothIsOn() {
        // Switched on asynchronously: while off, no bonded device is seen.
        Phone.bond();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The device is bonded only after the screen was built, so it shows only if the STATE_ON
        // broadcast makes the screen read the bonded set again.
        Phone.bond(Phone.device("Robot A", "00:11:22:33:44:01"));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(Collections.singletonList("Robot A 00:11:22:33:44:01"), rows(activity));
    }

    @Test
    public void refreshShowsNewlyBondedDeviceAndToastUntilPause() {
        Phone.bond(Phone.device("Robot A", "00:11:22:33:44:01"));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        Phone.bond(Phone.device("Robot A", "00:11:22:33:44:01"), Phone.device("Robot B", "00:11:22:33:44:02"));
        // Bluetooth is off before refresh, so refresh must switch it on again as well as reread
        // the list.
        BluetoothAdapter.getDefaultAdapter().disable();
        activity.buttonRefresh.performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(Arrays.asList("Robot A 00:11:22:33:44:01", "Robot B 00:11:22:33:44:02"), rows(activity));
        // The toast is kept before the pause so its cancellation can be checked on that same
        // object afterwards.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(activity.getString(R.string.ActivityMain_Refreshed), ShadowToast.getTextOfLatestToast());
        controller.pause();
        // Pausing the screen must cancel its toast.
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void pairOpensBluetoothSettings() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.buttonPair.performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingRowStoresDeviceAndOpensConnect() {
        Phone.bond(Phone.device("Robot A", "00:11:22:33:44:01"), Phone.device("Robot B", "00:11:22:33:44:02"));
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView list = activity.listviewBluetooth;
        // rows idles the main looper, so the list's child views exist before getChildAt(1) is
        // called.
        rows(activity);
        // Position 1 and id 1 pick the second row, Robot B.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The tap must copy the row's name and address into the shared Connection for the
        // connection check to use.
        assertEquals("Robot B", Connection.obtain().strConnectName);
        assertEquals("00:11:22:33:44:02", Connection.obtain().strConnectMac);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityConnect.class.getName(), started.getComponent().getClassName());
    }
}
