/*
 * Opens an RFCOMM Bluetooth link to a device given by its MAC address and keeps the socket and its
 * two streams in public fields for other code to use. connect() clears the fields, builds the
 * socket, takes its streams and then connects, setting boolValid only when every step succeeds.
 * Any failure is swallowed, so callers must check boolValid afterwards; disconnect() closes the
 * socket and clears the fields again.
 */
package de.lorberio.robotxkey.txc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class TxcConnection
{
  // Variables.
  public boolean         boolValid;
  public BluetoothSocket bluetoothsocketHandle;
  public InputStream     inputstreamHandle;
  public OutputStream    outputstreamHandle;

  /**
   * Constructor and destructor.
   */
  public TxcConnection()
  {
    // Reset the connection.
    this.boolValid             = false;
    this.bluetoothsocketHandle = null;
    this.inputstreamHandle     = null;
    this.outputstreamHandle    = null;
  } // Constructor.

  @Override
  public void finalize()
  {
    // Reset the connection.
    this.boolValid             = false;
    this.bluetoothsocketHandle = null;
    this.inputstreamHandle     = null;
    this.outputstreamHandle    = null;
  } // Destructor.

  /**
   * Connect and disconnect.
   */
  public void connect(String MAC)
  {
    // Reset the connection.
    this.boolValid             = false;
    this.bluetoothsocketHandle = null;
    this.inputstreamHandle     = null;
    this.outputstreamHandle    = null;

    try
    {
      // Get the TXC and create a socket.
      this.boolValid = false;
      final BluetoothAdapter adapter       = BluetoothAdapter.getDefaultAdapter();
      final BluetoothDevice  device        = adapter.getRemoteDevice(MAC);
      // The socket factory is looked up by reflection and invoked with RFCOMM channel 1 rather
      // than a service UUID.
      final Method           createSocket  = device.getClass().getMethod("createRfcommSocket", int.class);
      this.bluetoothsocketHandle           = (BluetoothSocket)createSocket.invoke(device, 1);
      this.inputstreamHandle               = this.bluetoothsocketHandle.getInputStream();
      this.outputstreamHandle              = this.bluetoothsocketHandle.getOutputStream();

      // Connect to the TXC via the socket.
      this.bluetoothsocketHandle.connect();

      // Connected.
      this.boolValid = true;
    }
    catch (Exception exception) { }
  } // Connect.

  /**
   * Close errors are swallowed, including the NullPointerException when no socket exists, so this
   * can be called whether or not connect() succeeded.
   */
  public void disconnect()
  {
    // Close the socket.
    try { this.bluetoothsocketHandle.close(); } catch (Exception exception) { }

    // Reset the connection.
    this.boolValid             = false;
    this.bluetoothsocketHandle = null;
    this.inputstreamHandle     = null;
    this.outputstreamHandle    = null;
  } // Disconnect.
} // The TxcConnection.
