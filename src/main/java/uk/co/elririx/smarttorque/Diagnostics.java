/*
 * Runs a guided Bluetooth test of a torque wrench and uploads the session log. onStart chains
 * callbacks: choose a device from a scan dialog, connect with retries, log the factory config, set
 * a 5 Nm target, and stream torque until a final result. It then disconnects and calls onFinish to
 * upload. Apart from connection retries, each step logs an error and stops the chain instead of
 * running the next one. Every message goes through addLogEntry, which keeps it in logElements for
 * the upload and appends it in colour to logview. Bluetooth library logging is routed there until
 * onDestroy.
 */
package uk.co.elririx.smarttorque;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;

import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothScanner;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;
import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.hardware.torquewrench.ITorqueWrench;
import uk.co.elririx.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.models.Unit;
import uk.co.elririx.smarttorque.adapters.BluetoothDeviceDataAdapter;
import uk.co.elririx.smarttorque.base.BaseActivity;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.BluetoothDeviceContainer;
import uk.co.elririx.smarttorque.objects.Common;

public class Diagnostics extends BaseActivity {
    /**
     * Sets the colour addLogEntry gives a line: error red, verbose blue, info black.
     */
    enum LogType {
        info,
        verbose,
        error
    }

    IBluetoothDevice selectedDevice;
    IBluetoothScanner currentScanner;
    BluetoothDeviceDataAdapter discoveredDevices;
    ITorqueWrench torqueWrench;
    /**
     * Attempts count from 1, so a value of 3 allows attempts 1, 2 and 3; a call with tries 4 logs
     * "Connection failed".
     */
    int connectionMaxTries = 3;

    @BindView(R.id.logview) TextView logview;
    AlertDialog deviceSelectorDialog;
    /**
     * Set by resetLog and sent as the filename query parameter when the log is uploaded.
     */
    String uploadFilename = "";
    /**
     * Copy-on-write list, so the loop in onFinish iterates a snapshot and entries added from other
     * threads during the loop don't throw.
     */
    List<String> logElements = new CopyOnWriteArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        setTitle("Diagnostics");

        ButterKnife.bind(this);

        // Library messages join this screen's log; verbose and debug messages become info entries,
        // and errors keep the error colour.
        BluetoothLogger.SetInstance(new IBluetoothDebugLog() {
            @Override
            public void verbose(@NonNull String tag, @NonNull String message) {
                addLogEntry(message);
            }

            @Override
            public void debug(@NonNull String tag, @NonNull String message) {
                addLogEntry(message);
            }

            @Override
            public void error(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message) {
                addLogEntry(message, LogType.error);
            }

            @Override
            public boolean willLogVerbose() {
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        logview.setMovementMethod(new ScrollingMovementMethod());

        // Every resume clears the log and computes a new file name, so entries from before a pause
        // are not uploaded.
        resetLog();
    }

    @Override
    protected void onDestroy() {
        // The logger is unregistered first so library messages stop reaching this activity; then
        // any scan is stopped and the device disconnected.
        BluetoothLogger.SetInstance(null);
        if (currentScanner != null) {
            currentScanner.stop();
        }
        if (selectedDevice != null) {
            selectedDevice.disconnect();
        }

        super.onDestroy();
    }

    /**
     * Also called at the end of onStart. Without a network connection, nothing is uploaded.
     * Entries are joined with CRLF and trimmed, and an empty result starts no upload.
     */
    public void onFinish(View v) {
        if (!NetworkHelper.isNetworkAvailable(Diagnostics.this)) {
            new MessageBoxHelper(Diagnostics.this).showMessageBox("A network connection is required to upload the log file");

            return;
        }

        StringBuilder builder = new StringBuilder();

        for (String log : logElements) {
            builder.append(String.format("%s\r\n", log));
        }

        String log = builder.toString().trim();

        if (!log.isEmpty()) {
            new UploadLogThread(log).start();
        }
    }

    /**
     * Each nested step runs only from the previous step's success callback; torqueWrench is
     * assigned by connectToTorqueWrench before getFactoryConfig is called on it.
     */
    public void onStart(View v) {
        selectTorqueWrench(() ->
                connectToTorqueWrench(1, () ->
                        torqueWrench.getFactoryConfig(fcResult -> {
                            if (fcResult.isErrored()) {
                                addLogEntry(fcResult.getError().getMessage(), Diagnostics.LogType.error);

                                return;
                            }

                            FactoryConfig fc = fcResult.getResult();
                            addLogEntry("************************");
                            addLogEntry(String.format("Version: %s", fc.getVersionNumber()), Diagnostics.LogType.verbose);
                            addLogEntry(String.format("Serial: %s", fc.getSerialNumber()), Diagnostics.LogType.verbose);
                            addLogEntry(String.format("Capacity: %s", fc.getCapacity()), Diagnostics.LogType.verbose);
                            addLogEntry(String.format("Part Number: %s", fc.getPartNumber()), Diagnostics.LogType.verbose);
                            addLogEntry(String.format("Wireless: %s", fc.getWireless()), Diagnostics.LogType.verbose);
                            addLogEntry("************************");

                            setTorqueValue(() -> {
                                addLogEntry("** Please apply torque **", Diagnostics.LogType.verbose);

                                startLiveStream(() -> {
                                    // Disconnect from the wrench
                                    addLogEntry("Closing connections");
                                    if (torqueWrench != null) {
                                        torqueWrench.disconnect();
                                        // Clearing the field means the next run must connect again
                                        // before using the wrench.
                                        torqueWrench = null;
                                    }

                                    addLogEntry("All finished", Diagnostics.LogType.verbose);

                                    onFinish(v);
                                });
                            });
                        })
        ));
    }

    /**
     * Fixed 5 newton-metre target; the remaining constructor arguments are passed as zero or
     * false.
     */
    TorqueTarget getTorqueTarget() {
        float torqueValue = 5;

        return new TorqueTarget(Unit.NEWTON_METER, 0, 0, torqueValue, false, 0);
    }

    /**
     * The callback runs once per response. Live-data responses are logged and return without
     * completing. A response without live data is read as the final result and runs onComplete. An
     * error response is logged and does not complete.
     */
    void startLiveStream(Runnable onComplete) {
        torqueWrench.startLiveStream(result -> {
            if (result.isErrored()) {
                addLogEntry(result.getError().getMessage(), LogType.error);

                return;
            }

            TorqueLiveStreamResponse response = result.getResult();

            // We have a live data response
            if (response.getTorqueLiveData() != null) {
                addLogEntry(String.format("Current torque value: %f nm", response.getTorqueLiveData().getTorque()), LogType.verbose);
                return;
            }

            // We have a torque result...
            addLogEntry(String.format("Final torque value: %f nm", response.getFinalResponse().getTorque()), LogType.verbose);

            if (onComplete != null) {
                onComplete.run();
            }

        });
    }

    /**
     * onComplete runs only after the wrench reports that the target was accepted.
     */
    void setTorqueValue(Runnable onComplete) {
        addLogEntry("Setting torque value...");

        torqueWrench.setTorqueTarget(getTorqueTarget(), result -> {
            if (result.isErrored()) {
                addLogEntry(result.getError().getMessage(), Diagnostics.LogType.error);

                return;
            }

            addLogEntry("Torque value set OK");

            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    /**
     * Retries by recursion: each failed connect logs the error and calls again with tries + 1. For
     * example, failures at attempts 1, 2 and 3 lead to tries 4, "Connection failed", and
     * onComplete never runs.
     */
    void connectToTorqueWrench(int tries, Runnable onComplete) {
        if (tries > connectionMaxTries) {
            addLogEntry("Connection failed", Diagnostics.LogType.error);

            return;
        }

        addLogEntry(String.format("Connecting to device (%d/%d)...", tries, connectionMaxTries), Diagnostics.LogType.verbose);

        TorqueWrench.Connect(selectedDevice, (torqueWrench, error) -> {
            if (error != null) {
                addLogEntry(error.getMessage(), LogType.error);
                connectToTorqueWrench(tries + 1, onComplete);

                return;
            }

            // The lambda parameter shadows the field, so this. is needed to keep the connected
            // wrench. The listener then logs later disconnects and reconnects.
            this.torqueWrench = torqueWrench;
            this.torqueWrench.setConnectionStateListener(state -> {
                switch (state) {
                    case DISCONNECTED:
                        addLogEntry("Disconnected", LogType.verbose);
                        break;
                    case RECONNECTING:
                        addLogEntry("Reconnecting...", LogType.verbose);
                        break;
                    case RECONNECTED:
                        addLogEntry("Reconnected", LogType.verbose);
                        break;
                }
            });

            addLogEntry("Connected OK", LogType.verbose);

            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    /**
     * If a selector dialog is already showing, this call only logs "Searching" and never runs its
     * onComplete. Each new dialog gets a fresh adapter, so devices from an earlier scan are not
     * listed.
     */
    void selectTorqueWrench(Runnable onComplete) {
        addLogEntry("Searching for devices...");

        //Only show the Select device dialog if another isn't already showing
        if (deviceSelectorDialog == null || !deviceSelectorDialog.isShowing()) {
            discoveredDevices = new BluetoothDeviceDataAdapter(this, R.layout.layout_picker_device_element);

            // Create the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View dialogView = getLayoutInflater().inflate(R.layout.layout_picker_device, null);
            ListView pickerList = dialogView.findViewById(R.id.layout_picker_device_list);

            builder.setView(dialogView);
            builder.setTitle("Searching for devices...");
            builder.setCancelable(false);

            deviceSelectorDialog = builder.create();
            // Cancelling stops the scan but never runs onComplete, so the onStart chain ends here.
            deviceSelectorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    addLogEntry("Device scan cancelled", LogType.verbose);
                    if (currentScanner != null) {
                        currentScanner.stop();
                    }
                }
            });

            deviceSelectorDialog.show();

            pickerList.setClickable(true);
            pickerList.setAdapter(discoveredDevices);
            // Tapping a device stops scanning, closes the dialog, stores the device in
            // selectedDevice and continues the chain.
            pickerList.setOnItemClickListener((adapterView, view, index, l) -> {
                // Stop the current scan
                if (currentScanner != null) {
                    currentScanner.stop();
                }

                // Get the Bluetooth device that was clicked on
                BluetoothDeviceContainer selectedDeviceContainer = discoveredDevices.getItem(index);

                // Run on the UI thread
                runOnUiThread(() -> {
                    //Hide the Select Device dialog
                    deviceSelectorDialog.dismiss();

                    selectedDevice = selectedDeviceContainer.device;

                    addLogEntry(String.format("Selected device %s", selectedDevice.getName()), LogType.verbose);

                    if (onComplete != null) {
                        onComplete.run();
                    }
                });
            });

            // Each scan callback is moved onto the UI thread before it touches the adapter. Errors
            // are logged and found devices are appended to the list.
            currentScanner = BluetoothCommunicator.Scan(getApplicationContext(), TorqueWrench.DeviceDescription(), (device, error, currentScanner) -> runOnUiThread(() -> {
                if (error != null) {
                    addLogEntry(error.getMessage(), LogType.error);
                } else {
                    discoveredDevices.add(new BluetoothDeviceContainer(device));
                }
            }));
        }
    }

    void addLogEntry(String log) {
        addLogEntry(log, LogType.info);
    }

    /**
     * Null or empty messages are dropped. A message starting with "NativeBluetoothDevice" loses
     * everything up to and including its first dot. For example, "NativeBluetoothDevice.
     * Connected" becomes "Connected". The entry is stored at once; the view update is posted to
     * the UI thread.
     */
    void addLogEntry(String log, LogType logType) {
        if (log == null || log.isEmpty()) {
            return;
        }

        if (log.startsWith("NativeBluetoothDevice")) {
            log = log.substring(log.indexOf(".") + 1);
            log = log.trim();
        }

        logElements.add(log);

        // The lambda needs an effectively final copy, because log may be reassigned above.
        String displayedLog = log;

        runOnUiThread(() -> {
            String colour = "";

            switch (logType)
            {
                case error:
                    // Red
                    colour = "ff0000";
                    break;
                case verbose:
                    // Blue
                    colour = "0000ff";
                    break;
                case info:
                    // Black
                    colour = "000000";
                    break;
            }

            // For example, an error "Timeout" becomes <font color=#ff0000>Timeout</font><br/>.
            String out = String.format("<font color=#%s>%s</font><br/>", colour, displayedLog);

            logview.append(Html.fromHtml(out));

            // The layout is not available until the view has been laid out
            Layout layout = logview.getLayout();
            if (layout != null) {
                // Scrolls just enough to bring the bottom of the last line into view. For example,
                // a bottom of 900, scrollY 200 and height 600 give a scroll of 100. Zero or less
                // means the line is already visible.
                int scrollAmount = layout.getLineBottom(logview.getLineCount() - 1) - logview.getScrollY() - logview.getHeight();

                if (scrollAmount > 0) {
                    logview.scrollBy(0, scrollAmount);
                }
            }
        });
    }

    /**
     * Runs on the UI thread and reads WelderManager's current welder for the file name and header,
     * so a welder must be set before this screen resumes.
     */
    void resetLog() {
        runOnUiThread(() -> {
            logElements.clear();

            logview.setText("");

            // Calculate the upload file
            uploadFilename = String.format(
                    "smarttorque-%s-%s",
                    WelderManager.getInstance().getWelder().Username,
                    new DateTime().toString("yyyyddMM-HHmm")
            );

            addLogEntry("************************");
            addLogEntry("Start to begin");
            addLogEntry("Finish to upload report");
            addLogEntry("************************");
            addLogEntry(String.format("User: %s", WelderManager.getInstance().getWelder().Name), LogType.verbose);
            addLogEntry(String.format("File: %s", uploadFilename));
        });
    }

    @Override
    public boolean shouldCheckForPermissions() {
        return false;
    }

    /**
     * Uploads the log text to the diagnostics URL off the UI thread, showing a progress dialog and
     * then a toast with the outcome.
     */
    class UploadLogThread extends Thread {
        String log;
        ProgressDialog progressDialog;

        public UploadLogThread(String log) {
            super();
            this.log = log;
        }

        /**
         * Each path through run calls this exactly once; the dialog is dismissed only if it is
         * still showing.
         */
        void closeDialog(String messageBoxString) {
            // When we have finished the upload, make sure we show a message...
            runOnUiThread(() -> {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Toast.makeText(Diagnostics.this, messageBoxString, Toast.LENGTH_SHORT).show();
            });
        }

        @Override
        public void run() {
            // The dialog is created through a UI-thread post. closeDialog posts later from the
            // same thread, so progressDialog is set by the time it runs.
            runOnUiThread(() -> {
                progressDialog = new ProgressDialog(Diagnostics.this);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage("Uploading diagnostics log...");
                progressDialog.show();
            });

            try {
                String url = Common.ApplyTrackingDetailsToUrl(Diagnostics.this, Common.URL_DIAGNOSTICS);
                // The file name is added as an extra query parameter after the tracking details.
                url += String.format("&filename=%s", uploadFilename);

                // Upload the log to the server
                MediaType MEDIA_TYPE_PLAIN_TEXT
                        = MediaType.parse("text/plain; charset=utf-8");

                RequestBody body = RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, log);
                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                // The response is closed by try-with-resources. Only a success status counts as
                // completed.
                try (Response response = new OkHttpClient().newCall(request).execute()){
                    // A non-success status shows its code, for example "Upload failed (500)".
                    closeDialog(response.isSuccessful() ? "Upload completed OK" : String.format("Upload failed (%d)", response.code()));
                }
            } catch (Exception ex) {
                // Any exception, including a network failure, shows its message as the toast.
                closeDialog(ex.getMessage());
            }
        }
    }
}
