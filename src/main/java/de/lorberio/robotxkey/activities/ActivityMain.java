package de.lorberio.robotxkey.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.lorberio.robotxkey.R;
import de.lorberio.robotxkey.connection.Connection;

/**
 * Start screen. It lists the bonded Bluetooth devices; tapping one stores its name and MAC in the
 * shared Connection and opens ActivityConnect.
 */
public class ActivityMain
    extends Activity
{
    /** Handle to the BaseAdapter. */
    public BaseAdapter baseadapterBluetooth = null;
    /** Handle to the ListView. */
    public ListView listviewBluetooth = null;
    /** Handle to the Button. */
    public Button buttonPair = null;
    /** Handle to the Button. */
    public Button buttonRefresh = null;
    /** Handle to the Refreshed Toast. */
    public Toast toastRefreshed = null;
    /** Handle to the BroadcastReceiver that rereads the list once Bluetooth is on. */
    public BroadcastReceiver broadcastreceiverBluetooth = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Bluetooth is switched on and the device list read before the adapter is built, so the
        // list is filled before the adapter first asks for its size. enable works asynchronously,
        // and no bonded device is seen while Bluetooth is off, so the receiver below reads the
        // list again once it is on.
        super.onCreate( savedInstanceState );
        // set view
        this.setContentView( R.layout.activitymain );
        // enable Bluetooth
        Connection.obtain().enable();
        // refresh the connection data
        Connection.obtain().refresh();
        // overrides the adapter
        this.baseadapterBluetooth = new BaseAdapter() {
            @Override
            public int getCount() {
                // Uses the smaller of the two sizes so getView never reads past the end of either
                // list. refresh fills both together, so they are normally equal.
                return Math.min( Connection.obtain().strRefreshName.size(), Connection.obtain().strRefreshMac.size() );
            }
            @Override
            public Object getItem( int intIndex ) {
                // Rows read their data by position from Connection, so no item object is needed.
                return null;
            }
            @Override
            public long getItemId( int intIndex ) {
                // The position serves as the id.
                return intIndex;
            }
            // Recycled rows are reused and only a missing row is inflated. Passing false leaves
            // attaching the row to the ListView.
            @Override
            public View getView( int intIndex, View viewHandle, ViewGroup viewgroupHandle ) {
                // if we have no view
                if( viewHandle == null ) {
                    // inflate the view
                    viewHandle = ActivityMain.this.getLayoutInflater().inflate(R.layout.activitymainlistview, viewgroupHandle, false );
                }
                // link fields to elements from user interface
                TextView textviewName = viewHandle.findViewById(R.id.textviewMainListviewName);
                TextView textviewMac = viewHandle.findViewById(R.id.textviewMainListviewMac);
                // set elements from user interface
                textviewName.setText( Connection.obtain().strRefreshName.get(intIndex) );
                textviewMac.setText( Connection.obtain().strRefreshMac.get(intIndex) );
                // return view
                return viewHandle;
            }
        };
        // link fields to elements from user interface
        this.listviewBluetooth = this.findViewById(R.id.listviewMainBluetooth);
        // set elements from user interface
        this.listviewBluetooth.setDividerHeight( 0 );
        // Copies the name and MAC at the tapped position into the connect fields before the next
        // screen starts. connect() uses the MAC and ActivityController shows the name.
        this.listviewBluetooth.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> adapterview, View view, int intIndex, long longId ) {
                // write the connection data
                Connection.obtain().strConnectName = Connection.obtain().strRefreshName.get( intIndex );
                Connection.obtain().strConnectMac = Connection.obtain().strRefreshMac.get( intIndex );
                // start activity
                Intent intentHandle = new Intent(ActivityMain.this, ActivityConnect.class );
                ActivityMain.this.startActivity( intentHandle );
            }
        });
        this.listviewBluetooth.setAdapter( this.baseadapterBluetooth );
        // link fields to elements from user interface
        this.buttonPair = this.findViewById(R.id.buttonMainPair);
        // set elements from user interface
        this.buttonPair.setOnClickListener( new View.OnClickListener() {
            // Pairing happens in the system settings. The list is not reloaded on return until
            // Refresh is pressed.
            @Override
            public void onClick( View view ) {
                // launch the Bluetooth Settings Activity
                Intent intentHandle = new Intent( Settings.ACTION_BLUETOOTH_SETTINGS );
                ActivityMain.this.startActivity( intentHandle );
            }
        });
        // link fields to elements from user interface
        this.buttonRefresh = this.findViewById(R.id.buttonMainRefresh );
        // set elements from user interface
        this.buttonRefresh.setOnClickListener( new View.OnClickListener() {
            // notifyDataSetChanged is needed after refresh, otherwise the ListView keeps showing
            // the old rows. toastRefreshed is assigned later in onCreate, but before any click can
            // arrive.
            @Override
            public void onClick( View view ) {
                // enable Bluetooth
                Connection.obtain().enable();
                // refresh the connection data
                Connection.obtain().refresh();
                // update the list view
                ActivityMain.this.baseadapterBluetooth.notifyDataSetChanged();
                // shows that the list was refreshed
                ActivityMain.this.toastRefreshed.show();
            }
        });
        // initialize and other stuff
        this.toastRefreshed = Toast.makeText( this, this.getString(R.string.ActivityMain_Refreshed), Toast.LENGTH_SHORT );
        // rereads the list once Bluetooth is on
        this.broadcastreceiverBluetooth = new BroadcastReceiver() {
            @Override
            public void onReceive( Context context, Intent intent ) {
                // if Bluetooth is on
                if( intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR ) == BluetoothAdapter.STATE_ON ) {
                    // refresh the connection data
                    Connection.obtain().refresh();
                    // update the list view
                    ActivityMain.this.baseadapterBluetooth.notifyDataSetChanged();
                }
            }
        };
        this.registerReceiver( this.broadcastreceiverBluetooth, new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );
    }

    /**
     * Stops listening for the Bluetooth state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister the receiver
        this.unregisterReceiver( this.broadcastreceiverBluetooth );
    }

    /**
     * Cancels a visible toast so it does not stay over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        // close the toasts
        this.toastRefreshed.cancel();
    }
}
