package de.lorberio.robotxkey.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.lorberio.robotxkey.R;
import de.lorberio.robotxkey.connection.Connection;

import java.util.Vector;

/**
 * Controller screen. While the activity is resumed, a background thread sends the pressed state of
 * the nine buttons to the shared Connection about every 10 ms. It shows an error toast whenever a
 * submit is not confirmed.
 */
public class ActivityController
    extends Activity
{
    /** Background thread that polls the buttons and submits them. */
    public Thread threadBackground = null;
    /** Handles to the Buttons. */
    public Vector<Button> buttonHandle = new Vector<Button>();
    /** Handle to the TextView. */
    public TextView textviewCounterpart = null;
    /** Handle to the Toast Error. */
    public Toast toastError = null;

    /**
     * The buttons are added in order 1 to 9, so index 0 of the sent array is buttonController1 and
     * index 8 is buttonController9, whatever their place in the layout.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // set view
        this.setContentView( R.layout.activitycontroller );
        // initialize fields
        this.threadBackground = null;
        // link fields to elements from user interface
        this.buttonHandle.add( this.findViewById(R.id.buttonController1) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController2) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController3) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController4) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController5) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController6) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController7) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController8) );
        this.buttonHandle.add( this.findViewById(R.id.buttonController9) );
        this.textviewCounterpart = this.findViewById(R.id.textviewControllerCounterpart);
        // Shows the name stored by the list click in ActivityMain.
        this.textviewCounterpart.setText( Connection.obtain().strConnectName );
        // initialize and other stuff
        this.toastError = Toast.makeText( this, this.getString(R.string.ActivityController_Error), Toast.LENGTH_SHORT );
    }

    /**
     * onResume always runs before onPause, so the thread exists here. Interrupting it ends the
     * loop either at the check after submit or through the exception that sleep throws.
     */
    @Override
    public void onPause() {
        super.onPause();
        // interrupts the threads
        this.threadBackground.interrupt();
        // close the toasts
        this.toastError.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // creates the thread
        this.threadBackground = new Thread() {
            @Override
            public void run() {
                // exception safe
                try {
                    // Runs until interrupted or until any exception, which ends the thread
                    // silently.
                    while( true ) {
                        // declare the data
                        int[] intButtons = new int[9];
                        // check which button is pressed
                        for( int intFor1=0; intFor1 < buttonHandle.size(); intFor1++ ) {
                            // obtain the button
                            Button buttonHandle = ActivityController.this.buttonHandle.get( intFor1 );
                            // if button pressed
                            if( buttonHandle.isPressed() ) {
                                intButtons[intFor1] = 1;
                            // check other condition
                            } else if( !buttonHandle.isPressed() ) {
                                intButtons[intFor1] = 0;
                            }
                        }
                        // submit
                        Connection.obtain().submit( intButtons );
                        // check if the thread is still valid
                        if( this.isInterrupted() ) {
                            // Checked after submit so an interrupted round does not post an error
                            // toast after the activity paused.
                            break;
                        }
                        // check the response
                        if( !Connection.obtain().boolValid ) {
                            // show error
                            ActivityController.this.runOnUiThread( new Runnable() {
                                // Toasts must be shown on the UI thread, so the show is posted
                                // there.
                                @Override
                                public void run() {
                                    // show toast
                                    ActivityController.this.toastError.show();
                                }
                            });
                        }
                        // hold 10 ms and repeat
                        Thread.sleep( 10 );
                    }
                // catch exception
                } catch( Exception exception ) {
                    // nothing to do
                }
            }
        };
        // starts the thread
        this.threadBackground.start();
    }
}
