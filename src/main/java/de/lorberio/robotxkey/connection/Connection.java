package de.lorberio.robotxkey.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import de.lorberio.robotxkey.txc.TxcConnection;
import de.lorberio.robotxkey.txc.TxcProtocol;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Shared state for all activities, reached through obtain(). boolValid reports the last operation
 * only. connect and disconnect copy it from the TxcConnection, and the handshake steps copy it
 * from the TxcProtocol. submit sets it false first and true only when the write, the read and the
 * echo comparison all succeed. For example, sending 1,0,0,... and reading back 0,0,0,... leaves it
 * false.
 */
public class Connection {
    /** Bool shows that the application is connected. */
    public boolean boolValid = false;
    /** Handle to the txc-connection. */
    public TxcConnection txcconnectionHandle = null;
    /** Handle to the txc-protocol. */
    public TxcProtocol txcprotocolHandle = null;
    /** Refresh names. */
    public Vector<String> strRefreshName = new Vector<String>();
    /** Refresh macs. */
    public Vector<String> strRefreshMac = new Vector<String>();
    /** Connect name. */
    public String strConnectName = "";
    /** Connect mac. */
    public String strConnectMac = "";
    /** Connect time. */
    public Vector<String> strConnectTime = new Vector<String>();
    /** Connect message. */
    public Vector<String> strConnectMessage = new Vector<String>();

    /** Creates the object. */
    public Connection() {
        this.boolValid = false;
        // Each instance gets its own connection and protocol objects, so dispel followed by obtain
        // starts with new ones.
        this.txcconnectionHandle = new TxcConnection();
        this.txcprotocolHandle = new TxcProtocol();
        this.strRefreshName.clear();
        this.strRefreshMac.clear();
        this.strConnectName = "";
        this.strConnectMac = "";
        this.strConnectTime.clear();
        this.strConnectMessage.clear();
    }

    /** Destroys the object. */
    @Override
    public void finalize() {
        // Called directly by dispel as well as by the garbage collector. It only resets fields and
        // does not call disconnect.
        this.boolValid = false;
        this.txcconnectionHandle = null;
        this.txcprotocolHandle = null;
        this.strRefreshName.clear();
        this.strRefreshMac.clear();
        this.strConnectName = "";
        this.strConnectMac = "";
        this.strConnectTime.clear();
        this.strConnectMessage.clear();
    }

    /** Enables the device Bluetooth. */
    public void enable() {
        // enables the device Bluetooth
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** Refreshs the device Bluetooth data. */
    public void refresh() {
        // clears the refresh data
        this.strRefreshName.clear();
        // Both lists are cleared and filled in the same loop, so entry i of the names and entry i
        // of the MACs belong to the same device.
        this.strRefreshMac.clear();
        // iterates through the bonded devices
        Iterator<BluetoothDevice> iteratorHandle = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator();
        // The order is whatever the bonded-device set yields, so positions can change between
        // refreshes.
        while( iteratorHandle.hasNext() ) {
            BluetoothDevice bluetoothdeviceHandle = iteratorHandle.next();
            // save the data
            this.strRefreshName.add( bluetoothdeviceHandle.getName() );
            // The address is the colon-separated MAC, e.g. "00:11:22:AA:BB:CC".
            this.strRefreshMac.add( bluetoothdeviceHandle.getAddress() );
        }
    }

    /** Connects to the TXC. */
    public void connect() {
        // connects to the txc
        this.txcconnectionHandle.connect( this.strConnectMac );
        // if txc-connection is valid
        if( this.txcconnectionHandle.boolValid ) {
            // set valid
            this.boolValid = true;
        } else if( !this.txcconnectionHandle.boolValid ) {
            // set invalid
            this.boolValid = false;
        }
    }

    /** Disconnects from the TXC. */
    public void disconnect() {
        // disconnects from the txc
        this.txcconnectionHandle.disconnect();
        // if txc-connection is valid
        if( this.txcconnectionHandle.boolValid ) {
            // set valid
            this.boolValid = true;
        } else if( !this.txcconnectionHandle.boolValid ) {
            // set invalid
            this.boolValid = false;
        }
    }

    /** Receives the connect acknowledge from the TXC. */
    public void getConnack() {
        // read the acknowledge
        this.txcprotocolHandle.getConnack( this.txcconnectionHandle.inputstreamHandle );
        // if txc-protocol is valid
        if( this.txcprotocolHandle.boolValid ) {
            // set valid
            this.boolValid = true;
        } else if( !this.txcprotocolHandle.boolValid ) {
            // set invalid
            this.boolValid = false;
        }
    }

    /** Runs the echo check with the TXC. */
    public void getEchocheck() {
        // run the echo check
        this.txcprotocolHandle.getEchocheck( this.txcconnectionHandle.inputstreamHandle, this.txcconnectionHandle.outputstreamHandle );
        // if txc-protocol is valid
        if( this.txcprotocolHandle.boolValid ) {
            // set valid
            this.boolValid = true;
        } else if( !this.txcprotocolHandle.boolValid ) {
            // set invalid
            this.boolValid = false;
        }
    }

    /** Runs the correction step with the TXC. */
    public void getCorrect() {
        // run the correction step
        this.txcprotocolHandle.getCorrect( this.txcconnectionHandle.inputstreamHandle, this.txcconnectionHandle.outputstreamHandle );
        // if txc-protocol is valid
        if( this.txcprotocolHandle.boolValid ) {
            // set valid
            this.boolValid = true;
        } else if( !this.txcprotocolHandle.boolValid ) {
            // set invalid
            this.boolValid = false;
        }
    }

    /** Submits the data to the TXC.<br>
     * @param buttons Handle to the buttons.
     */
    public void submit( int[] buttons ) {
        // exception safe
        try {
            // set invalid
            this.boolValid = false;
            // copy the data
            this.txcprotocolHandle.intData = Arrays.copyOf( buttons, buttons.length );
            // send the data
            this.txcprotocolHandle.write( this.txcconnectionHandle.outputstreamHandle );
            // if there was an error
            if( !this.txcprotocolHandle.boolValid ) {
                // throw exception
                throw new Exception();
            }
            // read the data
            this.txcprotocolHandle.read( this.txcconnectionHandle.inputstreamHandle, 1000 );
            // if there was an error
            if( !this.txcprotocolHandle.boolValid ) {
                // throw exception
                throw new Exception();
            }
            // if the data is different
            if( !Arrays.equals( this.txcprotocolHandle.intData, buttons ) ) {
                // throw exception
                throw new Exception();
            }
            // set valid
            this.boolValid = true;
            // catch exception
        } catch( Exception exception ) {
            // nothing to do
        }
    }

    /** Creates the shared instance if it does not exist yet. */
    public static void init() {
        // obtain calls this, so calling it first is optional.
        if( Connection.connectionHandle == null ) {
            Connection.connectionHandle = new Connection();
        }
    }

    /** Clears and releases the shared instance. */
    public static void dispel() {
        // References held elsewhere still point to the cleared instance; only later obtain calls
        // see the new one.
        if( Connection.connectionHandle != null ) {
            // clear the handle
            Connection.connectionHandle.finalize();
            // delete the handle
            Connection.connectionHandle = null;
        }
    }

    /** Returns the shared instance, creating it if needed. */
    public static Connection obtain() {
        // Never returns null, since init creates the instance when it is missing.
        Connection.init();
        return Connection.connectionHandle;
    }

    /** The shared instance. */
    public static Connection connectionHandle = null;
}
