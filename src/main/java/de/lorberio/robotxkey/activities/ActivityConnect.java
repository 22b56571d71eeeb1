/*
 * Runs a staged link check against the shared Connection and shows its progress as a timestamped
 * log. onResume starts a ThreadConnect, which reconnects and then checks the connection, the
 * acknowledgement and the echo in turn. After each step it reads Connection.obtain().boolValid and
 * appends paired time and message entries through runOnUiThread, where the list adapter shows
 * them. A full pass opens ActivityController and finishes this activity. A failed step ends the
 * run with the Retry button, plus the Correct button when the acknowledgement failed, which starts
 * a ThreadCorrect; onPause interrupts whichever thread is held.
 */
package de.lorberio.robotxkey.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.lorberio.robotxkey.R;
import de.lorberio.robotxkey.connection.Connection;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the views and adapter as public fields so both static thread classes can reach them
 * through the activity reference they are given.
 */
public class ActivityConnect extends Activity {

    /**
     * Current connect worker, kept so onPause can interrupt it; onResume and the Retry button
     * replace it.
     */
    public Thread threadConnect = null;

    /**
     * Current correction worker, set only by the Correct button and cleared by onResume and
     * onPause.
     */
    public Thread threadCorrect = null;

    /**
     * Worker that drives one full check: every view or log change is posted to the UI thread,
     * while the Connection calls and sleeps stay on this thread.
     */
    public static class ThreadConnect extends Thread {

        public ActivityConnect activityconnectHandle = null;

        public ThreadConnect(ActivityConnect activityconnect) {
            this.activityconnectHandle = activityconnect;
        }

        /**
         * Set to true only when the acknowledgement step fails and reset to false when it passes;
         * the final UI block reads it to decide whether the Correct button appears.
         */
        public boolean boolCorrect = false;

        @Override
        public void run() {

            // Skips the whole run if onPause interrupted the thread before it started.
            if (isInterrupted()) {
                return;
            }

            // Hides both buttons and shows the spinner, so while this run is in progress the
            // screen offers no way to launch another worker.
            activityconnectHandle.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityconnectHandle.progressbarLoading.setVisibility(View.VISIBLE);
                    activityconnectHandle.buttonCorrect.setVisibility(View.GONE);
                    activityconnectHandle.buttonRetry.setVisibility(View.GONE);
                }
            });

            try {
                activityconnectHandle.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing both lists in the same posted task that adds the first entry
                        // keeps time and message entries paired index for index, which getView
                        // relies on.
                        Connection.obtain().strConnectTime.clear();
                        Connection.obtain().strConnectMessage.clear();
                        Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Concheck));
                        activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                        // Scrolls to the newest entry; the list is never empty here because an
                        // entry was just added.
                        activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                    }
                });
                // Disconnects, waits 1000 ms, connects, then waits 500 ms before reading
                // boolValid, so the check sees whatever state Connection holds after that delay.
                Connection.obtain().disconnect();
                Thread.sleep(1000L);
                Connection.obtain().connect();
                Thread.sleep(500L);

                // A false result posts the error line and throws, so control skips every later
                // step and goes to the final block with boolCorrect still false.
                if (Connection.obtain().boolValid == true) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Convalid));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                } else if(Connection.obtain().boolValid == false) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Conerror));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                    throw new Exception();
                }

                activityconnectHandle.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Ackcheck));
                        activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                        activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                    }
                });
                // Same pattern as the connect step: call, wait 500 ms, then read boolValid.
                Connection.obtain().getConnack();
                Thread.sleep(500L);

                if (Connection.obtain().boolValid == true) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Ackvalid));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                    // Reset here so a passing acknowledgement never leaves the Correct button
                    // shown at the end of this run.
                    boolCorrect = false;
                } else if(Connection.obtain().boolValid == false) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Ackerror));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                    // Only this failure offers the Correct button; the log then reads Concheck,
                    // Convalid, Ackcheck, Ackerror, four entries, and the final block shows both
                    // Correct and Retry.
                    boolCorrect = true;
                    throw new Exception();
                }

                activityconnectHandle.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Echockeck));
                        activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                        activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                    }
                });
                // Third check; its failure throws with boolCorrect already false from the
                // acknowledgement step, so only Retry is offered.
                Connection.obtain().getEchocheck();
                Thread.sleep(500L);

                if (Connection.obtain().boolValid == true) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Echovalid));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                } else if(Connection.obtain().boolValid == false) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Echoerror));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                    throw new Exception();
                }

                activityconnectHandle.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Success));
                        activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                        activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                    }
                });
                // On the success path the log now holds seven entries, Concheck through Success,
                // and the sleeps add up to 3000 ms; this last 500 ms leaves the Success entry on
                // screen before ActivityController starts and this activity finishes.
                Thread.sleep(500L);
                Intent intentHandle = new Intent(activityconnectHandle, ActivityController.class);
                activityconnectHandle.startActivity(intentHandle);
                activityconnectHandle.finish();
            } catch (InterruptedException e) {
                // The sleep cleared the interrupt of onPause; it is set again for the check below.
                interrupt();
            } catch (Exception e) {
            }

            // Reached after success, failure or interruption alike; an interrupted thread returns
            // here without touching the views.
            if (isInterrupted()) {
                return;
            }

            // Restores the idle screen: spinner hidden, Retry always shown, Correct shown only
            // when boolCorrect was set by the acknowledgement failure.
            activityconnectHandle.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityconnectHandle.progressbarLoading.setVisibility(View.GONE);

                    if (boolCorrect == true) {
                        activityconnectHandle.buttonCorrect.setVisibility(View.VISIBLE);
                    } else if (boolCorrect == false) {
                        activityconnectHandle.buttonCorrect.setVisibility(View.GONE);
                    }

                    activityconnectHandle.buttonRetry.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Worker started by the Correct button that runs a single getCorrect step, logs its outcome
     * and then returns the screen to the Retry-only state unless interrupted.
     */
    public static class ThreadCorrect extends Thread {

        public ActivityConnect activityconnectHandle = null;

        public ThreadCorrect(ActivityConnect activityconnect) {
            this.activityconnectHandle = activityconnect;
        }

        @Override
        public void run() {

            if (isInterrupted()) {
                return;
            }

            activityconnectHandle.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityconnectHandle.progressbarLoading.setVisibility(View.VISIBLE);
                    activityconnectHandle.buttonCorrect.setVisibility(View.GONE);
                    activityconnectHandle.buttonRetry.setVisibility(View.GONE);
                }
            });

            try {
                activityconnectHandle.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts a fresh log, as ThreadConnect does, so the correction outcome is
                        // shown on its own.
                        Connection.obtain().strConnectTime.clear();
                        Connection.obtain().strConnectMessage.clear();
                        Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Corrcheck));
                        activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                        activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                    }
                });
                // Unlike the steps in ThreadConnect, boolValid is read straight after getCorrect
                // with no sleep in between.
                Connection.obtain().getCorrect();

                if (Connection.obtain().boolValid == true) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Corrvalid));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                } else if(Connection.obtain().boolValid == false) {
                    activityconnectHandle.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Connection.obtain().strConnectTime.add(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                            Connection.obtain().strConnectMessage.add(activityconnectHandle.getString(R.string.ActivityConnect_Correrror));
                            activityconnectHandle.baseadapterBluetooth.notifyDataSetChanged();
                            activityconnectHandle.listviewBluetooth.setSelection(activityconnectHandle.baseadapterBluetooth.getCount() - 1);
                        }
                    });
                    // Either outcome ends in the same final block; a successful correction does
                    // not go on to ActivityController, so the user taps Retry to run the full
                    // check again.
                    throw new Exception();
                }
            } catch (Exception e) {
            }

            if (isInterrupted()) {
                return;
            }

            // Correct stays hidden here whatever the result, leaving Retry as the only action.
            activityconnectHandle.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityconnectHandle.progressbarLoading.setVisibility(View.GONE);
                    activityconnectHandle.buttonCorrect.setVisibility(View.GONE);
                    activityconnectHandle.buttonRetry.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Adapter over the two parallel lists from Connection.obtain(); every notifyDataSetChanged in
     * this class runs on the UI thread right after those lists change.
     */
    public BaseAdapter baseadapterBluetooth = null;

    public ListView listviewBluetooth = null;

    public ProgressBar progressbarLoading = null;
    public Button buttonCorrect = null;
    public Button buttonRetry = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final alias of this activity so the anonymous adapter and listeners can hand it to the
        // worker threads.
        final ActivityConnect activityconnectHandle = this;

        setContentView(R.layout.activityconnect);

        // Cleared so onPause finds nothing to interrupt until onResume or a button starts a
        // thread.
        threadConnect = null;
        threadCorrect = null;

        baseadapterBluetooth = new BaseAdapter() {

            @Override
            public int getCount() {
                // Uses the shorter of the two list lengths, so getView never asks either list for
                // an index it lacks; for example 4 times and 3 messages give 3 rows.
                return Math.min(Connection.obtain().strConnectTime.size(), Connection.obtain().strConnectMessage.size());
            }

            @Override
            public Object getItem(int intIndex) {
                return null;
            }

            @Override
            public long getItemId(int intIndex) {
                return intIndex;
            }

            @Override
            public View getView(int intIndex, View viewHandle, ViewGroup viewgroupHandle) {
                // Reuses a recycled row when the ListView supplies one and inflates a new row only
                // otherwise.
                if (viewHandle == null) {
                    viewHandle = activityconnectHandle.getLayoutInflater().inflate(R.layout.activityconnectlistview, viewgroupHandle, false);
                }

                TextView textviewTime = viewHandle.findViewById(R.id.textviewConnectListviewTime);
                TextView textviewMessage = viewHandle.findViewById(R.id.textviewConnectListviewMessage);

                textviewTime.setText(Connection.obtain().strConnectTime.get(intIndex));
                textviewMessage.setText(Connection.obtain().strConnectMessage.get(intIndex));

                return viewHandle;
            }
        };
        listviewBluetooth = findViewById(R.id.listviewConnectBluetooth);
        listviewBluetooth.setDividerHeight(0);
        listviewBluetooth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
            }
        });
        listviewBluetooth.setAdapter(baseadapterBluetooth);

        progressbarLoading = findViewById(R.id.progressbarConnectLoading);

        buttonCorrect = findViewById(R.id.buttonConnectCorrect);
        buttonCorrect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the button at once, before the worker's own posted hide runs, so repeated
                // taps cannot start extra threads.
                buttonCorrect.setVisibility(View.GONE);

                threadCorrect = new ThreadCorrect(activityconnectHandle);
                threadCorrect.start();
            }
        });
        buttonRetry = findViewById(R.id.buttonConnectRetry);
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides Retry immediately; the new ThreadConnect then hides both buttons and
                // clears the log.
                buttonRetry.setVisibility(View.GONE);

                threadConnect = new ThreadConnect(activityconnectHandle);
                threadConnect.start();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // A worker blocked in Thread.sleep wakes at once with InterruptedException, while one
        // inside a Connection call carries on until its next sleep or isInterrupted check; the
        // reference is dropped so the next onResume starts clean.
        if (threadConnect != null) {
            threadConnect.interrupt();
            threadConnect = null;
        }
        if (threadCorrect != null) {
            threadCorrect.interrupt();
            threadCorrect = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts a new check on every resume, including the first after onCreate and each return
        // from a pause.
        threadConnect = new ThreadConnect(this);
        threadConnect.start();

        // Drops any correction reference; onPause has already interrupted any worker it held.
        threadCorrect = null;
    }
}
