/*
 * Helpers that set up shared state and act as the user for the tests. reset clears the shared
 * Connection and the Txc, chooseTxc then adds Bluetooth on and the Txc chosen, and device and bond
 * feed Robolectric's Bluetooth shadow. waitFor and rows run the main looper, so updates posted
 * from the app's threads are applied before the views are read.
 */
package de.lorberio.robotxkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.lorberio.robotxkey.connection.Connection;
import de.lorberio.robotxkey.stubs.Txc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The user's side for the tests and the start: bonds devices, waits for the screens, reads rows. */
public final class Phone {
    private Phone() {}

    /** A fresh shared Connection and a TXC switched on in framed mode. */
    public static void reset() throws IOException {
        // The old link is closed before the shared Connection is dropped, so no link from an
        // earlier test stays open into the reset Txc.
        Connection.obtain().disconnect();
        Connection.dispel();
        Txc.reset();
    }

    /** As ActivityMain leaves things once the TXC's row is tapped: Bluetooth on, the TXC chosen. */
    public static void chooseTxc() throws IOException {
        reset();
        BluetoothAdapter.getDefaultAdapter().enable();
        Connection.obtain().strConnectName = Txc.NAME;
        Connection.obtain().strConnectMac = Txc.MAC;
    }

    public static BluetoothDevice device(String name, String mac) {
        // The shadow then gives the device the name that the list shows.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    public static void bond(BluetoothDevice... devices) {
        // A LinkedHashSet keeps the order of the arguments, which the expected row order in the
        // tests relies on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** Runs the main looper, where the app's threads post their updates, until done or timed out. */
    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is idled and the condition checked before the deadline is looked at, so
            // an already true condition returns true even with zero millis; waitFor(() -> false,
            // 1000) just runs the looper for about a second and returns false.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 20 ms sleep lets the background threads progress between polls.
            Thread.sleep(20);
        }
    }

    /** The texts of the given views in each shown row, joined by a space. */
    public static List<String> rows(ListView list, int... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            View row = list.getChildAt(index);
            StringBuilder text = new StringBuilder();
            for (int id : ids) {
                // A space goes between texts but not before the first; each id must name a
                // TextView in every row, or the cast fails.
                text.append(text.length() == 0 ? "" : " ").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
