/*
 * Tracks device health for an Android screen and shows it as a coloured status label that opens a
 * problem list when tapped. A single shared instance starts a timer that, every ten seconds once
 * an activity has been supplied through setContext, checks storage, network, location, free space,
 * Bluetooth and battery. Each pass builds a bit set of ProblemTypes and publishes it in one write
 * to statusFlags. It then posts a label refresh to the UI thread. getStatusType reduces the bits
 * to Red, Amber or Green, and getProblems turns them into bullet lines for the dialog.
 */
package uk.co.elririx.cpstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;

public class StatusManager {

    static StatusManager instance;

    /**
     * Lazily creates the single instance; synchronizing the method stops two threads from each
     * building one and starting two timers.
     */
    public static synchronized StatusManager getInstance() {
        if (instance == null) {
            instance = new StatusManager();
        }
        return instance;
    }

    public enum StatusTypes {
        Green, Amber, Red
    }

    /**
     * Each constant holds a distinct single bit, so a set of problems fits in one int and each can
     * be tested with a mask. For example, NoDataConnection plus BluetoothOff is 1 + 2048 = 2049.
     */
    public enum ProblemTypes {
        NoDataConnection(1 << 0),
        SlowDataConnection(1 << 1),
        LocationServicesDisabled(1 << 2),
        LocationServicesRestricted(1 << 3),
        LocationServicesNoLocation(1 << 4),
        LocationServicesPoorAccuracy(1 << 5),
        FreeSpaceCritical(1 << 6),
        FreeSpaceLow(1 << 7),
        QueueLimitMaximum(1 << 8),
        QueueLimitHigh(1 << 9),
        UpdateAvailable(1 << 10),
        BluetoothOff(1 << 11),
        ExternalStorageNotAvailable(1 << 12),
        WelderNoSync(1 << 13),
        BatteryCritical(1 << 14),
        BatteryLow(1 << 15);
        private int value;

        private ProblemTypes(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Fully opaque label backgrounds used by raiseStatusChanged for Amber, Red and Green.
     */
    public static final int COLOR_DARK_ORANGE = Color.argb(255, 255, 152, 0);
    public static final int COLOR_DARK_RED = Color.argb(255, 244, 67, 54);
    public static final int COLOR_DARK_GREEN = Color.argb(255, 31, 178, 90);

    /**
     * Resource id of the status TextView; it is looked up again in the current activity on each
     * refresh rather than held as a view.
     */
    int statusLabelId = 0;
    volatile int statusFlags = 0; //0 = no problems, bitwise of ProblemTypes if there are issues
    /**
     * Raw EXTRA_LEVEL from the last battery broadcast. Zero stands for no reading yet, so the
     * battery checks are skipped until a broadcast arrives.
     */
    int lastKnownBatteryLevel = 0;

    /**
     * Current activity, set by setContext; it is used for resources, view lookup and UI-thread
     * posting, and the timer does nothing while it is null.
     */
    Activity context = null;
    BroadcastReceiver batteryReceiver = null;

    StatusManager.StatusManagerLogCallback logCallback = null;

    /**
     * Private so getInstance is the only way in; the timer started here lives as long as the
     * singleton.
     */
    private StatusManager() {
        Timer t = new Timer();
        // Runs first at once (delay 0), then every 10 seconds; until setContext has run, each tick
        // returns without changing anything.
        t.schedule(new TimerTask() {
            @Override
            public void run() {

                if (context != null) {
                    // Holds the activity's lock for the whole pass, so passes made while the same
                    // activity is current do not overlap.
                    synchronized (context) {
                        //Reset flags and check again, in a local that hides the field until the
                        //pass is complete, so readers never see a partial set
                        int statusFlags = 0;

                        // Rechecks the field, since the outer test and the lock only covered the
                        // activity read at that moment.
                        if (context != null) {

                            //External Storage
                            if (!android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                // Adding a bit works like OR here because each bit is added at
                                // most once per pass; the if/else chains below never add two bits
                                // from one chain. Any state other than mounted counts, read-only
                                // included.
                                statusFlags += ProblemTypes.ExternalStorageNotAvailable.getValue();
                            }

                            //Network
                            try {
                                // A slow link is tested only when a connection exists, so at most
                                // one of the two network bits is set.
                                if (!NetworkHelper.isNetworkAvailable(context)) {
                                    statusFlags += ProblemTypes.NoDataConnection.getValue();
                                } else if (NetworkHelper.getNetworkType(context) == NetworkHelper.NETWORK_TYPE_SLOW) {
                                    statusFlags += ProblemTypes.SlowDataConnection.getValue();
                                }
                            } catch (final Exception ex) {
                                // A failure in one check is only logged; that category adds no bit
                                // and the remaining checks still run.
                                addLog(String.format("Error testing network status: %s", ex.getMessage()));
                            }

                            //GPS
                            try {
                                // Checks run from the most basic cause down: permission, then
                                // enabled, then a fix, then accuracy. Only the first failing
                                // condition is recorded; a missing permission hides every later
                                // GPS problem.
                                if (!GpsHelper.getInstance().hasGpsPermission()) {
                                    //GPS Permission required
                                    statusFlags += ProblemTypes.LocationServicesRestricted.getValue();
                                } else if (!GpsHelper.getInstance().isGpsEnabled()) {
                                    //GPS is disabled
                                    statusFlags += ProblemTypes.LocationServicesDisabled.getValue();
                                } else if (!GpsHelper.getInstance().hasLocation()) {
                                    // No fix yet is only a warning bit; Amber in getStatusType.
                                    statusFlags += ProblemTypes.LocationServicesNoLocation.getValue();
                                } else if (GpsHelper.getInstance().getCurrentLocation().getAccuracy() > 50) {
                                    //GPS accuracy is not good enough
                                    statusFlags += ProblemTypes.LocationServicesPoorAccuracy.getValue();
                                }
                            } catch (final Exception ex) {
                                addLog(String.format("Error testing GPS: %s", ex.getMessage()));
                            }

                            //Free Space
                            long freeSpace = getFreeSpace();
                            // getFreeSpace returns -1 when it cannot measure, and then neither
                            // free-space bit is set.
                            if (freeSpace > -1) {
                                // Thresholds are in megabytes from getFreeSpace: below 128 is
                                // critical, and 128 up to 255 is low. For example, 195 MB sets
                                // FreeSpaceLow.
                                if (freeSpace < 128) {  //Less than 128mb
                                    statusFlags += ProblemTypes.FreeSpaceCritical.getValue();
                                } else if (freeSpace < 256) {  //Less than 256mb
                                    statusFlags += ProblemTypes.FreeSpaceLow.getValue();
                                }
                            }

                            //BT should not be off
                            try {
                                // Devices without Bluetooth give no adapter and are never flagged;
                                // only the OFF state counts, so turning on or off passes.
                                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                                    statusFlags += ProblemTypes.BluetoothOff.getValue();
                                }
                            } catch (final Exception ex) {
                                addLog(String.format("Error testing Bluetooth: %s", ex.getMessage()));
                            }

                            //Battery
                            if (lastKnownBatteryLevel > 0) {
                                if (lastKnownBatteryLevel < 20) {
                                    statusFlags += ProblemTypes.BatteryCritical.getValue();
                                } else if (lastKnownBatteryLevel < 30) {
                                    statusFlags += ProblemTypes.BatteryLow.getValue();
                                }
                            }

                            //Update need redraw
                            StatusManager.this.statusFlags = statusFlags;
                            // Requires a non-null context, which the checks above guarantee.
                            raiseStatusChanged();

                        }
                    }
                }

            }
        }, 0, 1000 * 10); //Check status every 10 seconds

    }

    /**
     * Only the most recent callback is kept; without one, addLog drops messages.
     */
    public void setLogCallback(StatusManager.StatusManagerLogCallback logCallback) {
        this.logCallback = logCallback;
    }

    /**
     * The bit set from the last completed pass, or from setContext's first refresh, which shows
     * zero until the timer runs.
     */
    public int getStatusFlags() {
        return statusFlags;
    }

    /**
     * Must be called before the status can show, since the timer and raiseStatusChanged both need
     * the activity. Calling it again with a new activity moves the label, GPS start and click
     * handler to that activity.
     */
    public void setContext(Activity context, int statusLabelId) {
        this.context = context;
        this.statusLabelId = statusLabelId;

        //Start Location changed service
        GpsHelper.getInstance().start(this.context);

        // Registered once, with the application, so later activities neither add receivers nor
        // are held by them.
        if (batteryReceiver == null) {
            // Stores only the raw level; the timer reads it on its next pass, so a change can take
            // up to 10 seconds to affect the label.
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    lastKnownBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                }
            };
            // Registered on the application context so the receiver does not hold this activity.
            // Battery-changed broadcasts are sticky, so a current level normally arrives soon
            // after registering.
            this.context.getApplicationContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        //Event to show status dialog
        TextView lblStatus = context.findViewById(statusLabelId);
        if (lblStatus != null) {

            // Each call attaches a fresh listener to the label found in the given activity.
            lblStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The dialog opens only when at least one problem line exists, so tapping
                        // a Green label does nothing.
                        if (StatusManager.getInstance().getProblems().length() > 0) {
                            StatusManager.this.context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The dialog cannot be dismissed by back or an outside tap;
                                    // only its OK button, which has no extra action, closes it.
                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StatusManager.this.context)
                                            .setTitle(StatusManager.this.context.getResources().getText(R.string.app_name).toString())
                                            .setMessage(StatusManager.this.getProblems())
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setCancelable(false);
                                    dialogBuilder.setPositiveButton("OK", null);
                                    dialogBuilder.create().show();
                                }
                            });
                        }

                    } catch (Exception e) {
                        // Errors while building the dialog are printed and the tap is ignored.
                        e.printStackTrace();
                    }
                }
            });

        }

        // Refreshes the label at once with whatever flags are current, instead of waiting up to 10
        // seconds for the next timer pass.
        raiseStatusChanged();
    }

    /**
     * Tests every Red bit before any Amber bit, so severity wins over order within the bit values.
     * For example, SlowDataConnection plus BluetoothOff (2 + 2048 = 2050) gives Red. Green is
     * returned only when none of the tested bits are set.
     */
    public StatusTypes getStatusType() {
        //Errors
        if ((statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue()) {
            return StatusTypes.Red;
        }
        if ((statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue()) {
            return StatusTypes.Red;
        }
        if ((statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) {
            return StatusTypes.Red;
        }
        if ((statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue()) {
            return StatusTypes.Red;
        }

        if ((statusFlags & ProblemTypes.QueueLimitMaximum.getValue()) == ProblemTypes.QueueLimitMaximum.getValue()) {
            return StatusTypes.Red;
        }

        if ((statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) {
            return StatusTypes.Red;
        }


        if ((statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) {
            return StatusTypes.Red;
        }

        if ((statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) {
            return StatusTypes.Red;
        }

        //Warnings
        if ((statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue()) {
            return StatusTypes.Amber;
        }

        if ((statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue()) {
            return StatusTypes.Amber;
        }
        if ((statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) {
            return StatusTypes.Amber;
        }
        if ((statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) {
            return StatusTypes.Amber;
        }
        if ((statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue()) {
            return StatusTypes.Amber;
        }
        if ((statusFlags & ProblemTypes.QueueLimitHigh.getValue()) == ProblemTypes.QueueLimitHigh.getValue()) {
            return StatusTypes.Amber;
        }

        if ((statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) {
            return StatusTypes.Amber;
        }

        if ((statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) {
            return StatusTypes.Amber;
        }

        return StatusTypes.Green;
    }

    /**
     * Builds one bullet line per set bit, in a fixed order, each ending in CRLF. The final trim
     * removes the last line break, and an empty result means no problems.
     */
    public String getProblems() {
        if (context == null) {
            return "";
        }

        StringBuilder problems = new StringBuilder();
        // With the highest bit being 1 << 15, any non-empty set is positive, so this only skips
        // the work when no bit is set.
        if (statusFlags > 0) {
            if ((statusFlags & ProblemTypes.NoDataConnection.getValue()) == ProblemTypes.NoDataConnection.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusNoDataConnection)));
            }
            if ((statusFlags & ProblemTypes.SlowDataConnection.getValue()) == ProblemTypes.SlowDataConnection.getValue()) {
                // The network type name is read now, so it reflects the connection at the time of
                // the call, not at the time of the check.
                problems.append(String.format("• %s (%s)\r\n", context.getResources().getText(R.string.statusSlowDataConnection), NetworkHelper.getNetworkTypeName(context)));
            }
            if ((statusFlags & ProblemTypes.LocationServicesDisabled.getValue()) == ProblemTypes.LocationServicesDisabled.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesDisabled)));
            }
            if ((statusFlags & ProblemTypes.LocationServicesRestricted.getValue()) == ProblemTypes.LocationServicesRestricted.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesRestricted)));
            }
            if ((statusFlags & ProblemTypes.LocationServicesNoLocation.getValue()) == ProblemTypes.LocationServicesNoLocation.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusLocationServicesNoLocation)));
            }
            if ((statusFlags & ProblemTypes.LocationServicesPoorAccuracy.getValue()) == ProblemTypes.LocationServicesPoorAccuracy.getValue()) {
                // Provider and accuracy come from the current fix at call time; the fallbacks
                // cover the case where the fix has been lost since the check.
                problems.append(String.format("• %s\r\n", String.format("%s (%s ~ %dm)",
                        context.getResources().getText(R.string.statusLocationServicesPoorAccuracy),
                        GpsHelper.getInstance().hasLocation() ? GpsHelper.getInstance().getCurrentLocation().getProvider() : "",
                        GpsHelper.getInstance().hasLocation() ? GpsHelper.getInstance().getCurrentLocation().getAccuracy() : 0)));
            }

            // Free space is measured again here, so the number shown can differ from the one that
            // set the flag. If it now measures -1, both free-space lines are left out even when a
            // bit is set.
            long freeSpace = getFreeSpace();
            if (freeSpace > -1) {
                if ((statusFlags & ProblemTypes.FreeSpaceCritical.getValue()) == ProblemTypes.FreeSpaceCritical.getValue()) {
                    problems.append(String.format("• %s (%dmb)\r\n", context.getResources().getText(R.string.statusFreeSpaceCritical), freeSpace));
                }
                if ((statusFlags & ProblemTypes.FreeSpaceLow.getValue()) == ProblemTypes.FreeSpaceLow.getValue()) {
                    problems.append(String.format("• %s (%dmb)\r\n", context.getResources().getText(R.string.statusFreeSpaceLow), freeSpace));
                }
            }
            if ((statusFlags & ProblemTypes.UpdateAvailable.getValue()) == ProblemTypes.UpdateAvailable.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusUpdateAvailable)));
            }
            if ((statusFlags & ProblemTypes.BluetoothOff.getValue()) == ProblemTypes.BluetoothOff.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusBluetoothOff)));
            }
            if ((statusFlags & ProblemTypes.ExternalStorageNotAvailable.getValue()) == ProblemTypes.ExternalStorageNotAvailable.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusExternalStorageNotAvailable)));
            }
            if ((statusFlags & ProblemTypes.WelderNoSync.getValue()) == ProblemTypes.WelderNoSync.getValue()) {
                problems.append(String.format("• %s\r\n", context.getResources().getText(R.string.statusWelderNoSync)));
            }
            if ((statusFlags & ProblemTypes.BatteryCritical.getValue()) == ProblemTypes.BatteryCritical.getValue()) {
                // %% prints a literal percent sign after the raw battery level.
                problems.append(String.format("• %s (%d%%)\r\n", context.getResources().getText(R.string.statusBatteryCritical), lastKnownBatteryLevel));
            }
            if ((statusFlags & ProblemTypes.BatteryLow.getValue()) == ProblemTypes.BatteryLow.getValue()) {
                problems.append(String.format("• %s (%d%%)\r\n", context.getResources().getText(R.string.statusBatteryLow), lastKnownBatteryLevel));
            }
        }

        return problems.toString().trim();
    }

    /**
     * Reports the space on the external storage volume that is available to the app, in whole
     * megabytes, rounded down. Any failure, such as an unreadable path, gives -1.
     */
    public long getFreeSpace() {
        try {
            File path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Multiply before dividing, in long, to keep precision and avoid int overflow. For
            // example, 50,000 blocks of 4096 bytes is 204,800,000 bytes, and divided by 1,048,576
            // that is 195 MB.
            return (availableBlocks * blockSize / 1048576); //MB
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Can be called from the timer thread or the UI thread; the view work is always posted to the
     * UI thread, and context must already be set.
     */
    void raiseStatusChanged() {
        this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Looks the label up again on each refresh, so a label missing from the
                    // current layout is silently skipped.
                    TextView lblStatus = context.findViewById(statusLabelId);
                    if (lblStatus != null) {

                        // Reads the status at run time, so it reflects the flags current when the
                        // posted task runs, not when it was posted.
                        switch (StatusManager.getInstance().getStatusType()) {
                            case Amber:

                                lblStatus.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_ORANGE));
                                lblStatus.setText(String.format("%s", context.getResources().getText(R.string.statusOrange)));
                                break;
                            case Red:

                                lblStatus.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_RED));
                                lblStatus.setText(String.format("%s", context.getResources().getText(R.string.statusRed)));
                                break;
                            case Green:

                                lblStatus.setBackgroundDrawable(new ColorDrawable(COLOR_DARK_GREEN));
                                lblStatus.setText(String.format("%s", context.getResources().getText(R.string.statusGreen)));
                                break;
                        }

                    }
                } catch (Exception e) {
                    // Refresh failures are printed and the label keeps its previous look.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from the timer thread, so a callback that touches views must switch threads itself.
     */
    void addLog(String message) {
        if (this.logCallback != null) {
            this.logCallback.onMessageCallback(message);
        }
    }

    /**
     * Receives the error messages from the timer's checks, on the timer thread.
     */
    public interface StatusManagerLogCallback {
        void onMessageCallback(String message);
    }

}
