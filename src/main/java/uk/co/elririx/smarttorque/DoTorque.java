/*
 * Runs one torque job: the operator picks a Bluetooth torque wrench, tightens each bolt of the
 * current job in the gauge's torque order, and the finished job is stored with an optional photo,
 * GPS location and, when needed, an over-torque reason. onResume calls handleStateChange, which
 * acts as the state machine: if all bolts are done it moves to completion, if no device is chosen
 * it opens the scan dialog, and if the wrench is not connected it connects and reads the factory
 * config before calling torqueNextBolt. torqueNextBolt sets the target, streams live readings into
 * currentLiveTorque, and calls itself again after each final reading, and a 200 ms timer shows
 * that field. The job itself lives in the JobManager singleton and is read through getContextJob,
 * while selectedDevice and connectedTorqueWrench record how far the connection has got.
 */
package uk.co.elririx.smarttorque;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import co.uk.elririx.charts.PolygonalDrawable;
import co.uk.elririx.charts.TorqueGauge;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.hypertrack.hyperlog.HyperLog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.cpbluetoothandroid.bluetooth.BluetoothCommunicator;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothScanner;
import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.ConsoleLog;
import uk.co.elririx.cphelpers.BitmapHelper;
import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cpstatus.helpers.GpsHelper;
import uk.co.elririx.hardware.torquewrench.ITorqueWrench;
import uk.co.elririx.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.models.Unit;
import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smarttorque.adapters.BluetoothDeviceDataAdapter;
import uk.co.elririx.smarttorque.base.BaseActivity;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.BluetoothDeviceContainer;
import uk.co.elririx.smarttorque.objects.Common;

/**
 * Also acts as the smart form delegate, so the over-torque reason form started in
 * captureOverTorqueReason reports back through SmartFormCaptureComplete.
 */
public class DoTorque extends BaseActivity implements SmartFormManager.SmartFormManagerDelegate {

    @BindView(R.id.torque_gauge)
    TorqueGauge torqueGauge;
    @BindView(R.id.torqueGaugeStatus)
    TextView torqueGaugeStatus;
    @BindView(R.id.torqueGaugeRange)
    TextView torqueGaugeRange;

    /**
     * Created at field initialisation with this activity as both the host and the delegate, and
     * tagged with REQUEST_SMARTFORMS.
     */
    SmartFormManager smartFormManager = new SmartFormManager(this,this,Common.REQUEST_SMARTFORMS);

    /**
     * Arc drawn in the centre of the gauge. It is built in setupTorqueGauge and updated only
     * through displayCurrentLiveTorque.
     */
    ArcProgress innerView;
    /**
     * Captured in onCreate so that handleStateChange and torqueNextBolt can restore the normal
     * colour after the red warning states.
     */
    int defaultTextColour;

    /**
     * Fill paints that replace a bolt's default fill once its result is recorded: semi-transparent
     * green for conformant and red for non-conformant.
     */
    final Paint paintGood = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint paintBad = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * These four Paint instances are handed by reference to every BoltData in setupBoltData, so
     * changing one of them restyles all bolts that still use it.
     */
    final Paint boltFillPaintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint boltStrokePaintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint boltFillPaintActiveDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint boltStrokePaintActiveDefault = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept so that selectTorqueWrench can return early while a selector is already on screen.
     */
    AlertDialog deviceSelectorDialog;
    BluetoothDeviceDataAdapter discoveredDevices;

    /**
     * Scan in progress. It is stopped when a device is chosen, when Cancel is pressed, and in
     * onDestroy.
     */
    IBluetoothScanner currentScanner;

    /**
     * A null value means the operator must pick a wrench. Connection failures and disconnects set
     * it back to null, which makes handleStateChange reopen the selector.
     */
    IBluetoothDevice selectedDevice;
    /**
     * Assigned only after the factory config read succeeds, so a non-null, connected value means
     * communication has been checked. disconnectTorqueWrench sets it back to null.
     */
    ITorqueWrench connectedTorqueWrench;

    /**
     * Peak torque of the bolt in progress. It is written from wrench callbacks and the UI thread
     * and read by the timer thread, hence volatile. It is reset to 0 at the start of each bolt and
     * after a below-minimum reading.
     */
    volatile float currentLiveTorque;
    /**
     * Animation of the active bolt. It is kept so it can be cancelled once a final reading is
     * accepted.
     */
    ValueAnimator boltAnimator;
    /**
     * Single-thread scheduler that drives the live display. onDestroy shuts it down.
     */
    ScheduledThreadPoolExecutor liveTorqueTimer;

    /**
     * Completion step deferred until the over-torque reason form returns. SmartFormCaptureComplete
     * runs it.
     */
    Runnable captureOverTorqueReasonCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dotorque);

        // Binding must follow setContentView so the bound views exist, and setupTorqueGauge and
        // the colour read below depend on them.
        ButterKnife.bind(this);

        // setupTorqueGauge and the next lines dereference the context job, so a job must already
        // be set in JobManager before this activity starts.
        setupTorqueGauge();

        // Read before any state change recolours the status text.
        defaultTextColour = torqueGaugeStatus.getCurrentTextColor();

        torqueGaugeRange.setText(getContextJob().toString());

        BluetoothLogger.SetInstance(new ConsoleLog(true));

        final DoTorque that = this;
        //noinspection deprecation
        liveTorqueTimer = new ScheduledThreadPoolExecutor(1);
        // The lambda reads the field on every tick rather than capturing a value, so each run
        // shows the latest peak. The first run is immediate, and later runs follow every 200 ms
        // until shutdownNow.
        liveTorqueTimer.scheduleAtFixedRate(() -> that.displayCurrentLiveTorque(that.currentLiveTorque),
                0,200, TimeUnit.MILLISECONDS);

        // Asks the TTS engine whether its voice data is present, using the inherited
        // requestTTSRequestCode. Speech itself is produced through saySomething.
        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkTTSIntent, requestTTSRequestCode);
    }

    @Override
    public void onBackPressed() {
        // The same callback serves both buttons, and only a confirmed answer lets the default back
        // handling close the activity.
        MessageBoxHelper.MessageBoxCallback callback = confirmed -> {
            if (confirmed) {
                DoTorque.super.onBackPressed();
            }
        };

        new MessageBoxHelper(this).showMessageBox("Are you sure you want to cancel this job?",callback,callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onActivityResult when returning from the camera, so a job whose bolts are all
        // done and that now has HasPhoto set goes straight on to completeJob(false).
        handleStateChange();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_CAMERA_PIC is the camera capture started in completeJob. Other codes are left to
        // super.
        if (requestCode == Common.REQUEST_CAMERA_PIC && resultCode == RESULT_OK) {
            String tempFilePathImport;
            try {
                // Default location of the camera output: the same temp file whose URI completeJob
                // passed to the camera.
                tempFilePathImport = getPhotoTempFile(getContextJob()).getAbsolutePath();

                // On API levels above LOLLIPOP the import path is rebuilt as the temp file's name
                // inside the public Pictures directory.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // Newer versions read the photo from the public pictures directory
                    //noinspection deprecation
                    tempFilePathImport = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getPhotoTempFile(getContextJob()).getName()).getAbsolutePath();
                }

                // Final photo location, stored as "photo.jpg" among the job's files. The parent
                // folder is created next because the scaling step writes straight to this path.
                File photoExportFile = JobManager.getInstance().getJobFile(this,getContextJob(),"photo.jpg");

                //noinspection ResultOfMethodCallIgnored
                new File(photoExportFile.getParent()).mkdirs();

                // Scales the image proportionally to fit within MAX_IMAGE_SIZE in both directions
                // and writes a JPEG at quality 70.
                BitmapHelper.createScaledBitmapProportional(tempFilePathImport, photoExportFile.getAbsolutePath(),
                        Common.MAX_IMAGE_SIZE, Common.MAX_IMAGE_SIZE,
                        Bitmap.CompressFormat.JPEG, 70);

                // Set only after scaling returns without throwing. If it is not set, the next
                // handleStateChange asks about a photo again.
                getContextJob().HasPhoto = true;

                if(getPhotoTempFile(getContextJob()).exists())
                    //noinspection ResultOfMethodCallIgnored
                    getPhotoTempFile(getContextJob()).delete();
            }
            catch (Exception e)
            {
                // Any failure is only printed, so HasPhoto stays as it was and the activity
                // carries on.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer first so no further runOnUiThread posts come from it once the activity
        // is being torn down.
        liveTorqueTimer.shutdownNow();
        if (currentScanner != null)
            currentScanner.stop();
        disconnectTorqueWrench();
        // Clears the shared job so no later screen picks up this job from JobManager.
        JobManager.getInstance().setContextJob(null);
        super.onDestroy();
    }

    /**
     * Safe to call repeatedly because it sets the field back to null, which handleStateChange then
     * treats as not connected.
     */
    private void disconnectTorqueWrench()
    {
        if(connectedTorqueWrench != null)
        {
            connectedTorqueWrench.disconnect();
            connectedTorqueWrench = null;
        }
    }

    private void displayCurrentLiveTorque(float value)
    {
        // The timer calls this from its own thread, so the update is posted to the UI thread. The
        // formatter gives one decimal in the default locale, so 42.37 shows as "42.4", and the
        // last callback invalidates the whole gauge so it redraws with the arc.
        runOnUiThread(
                ()-> innerView.setProgress(
                        value,
                        200,
                        50,
                        d-> String.format(Locale.getDefault(),"%.1f",d),
                        ()-> torqueGauge.invalidate()
                )
        );
    }

    /**
     * takePhoto comes from the photo question in handleStateChange: true starts the camera and
     * leaves completion to the next onResume, and false completes the job now.
     */
    private void completeJob(boolean takePhoto)
    {
        if(takePhoto)
        {
            // Open photo app to capture photo
            if(getPhotoTempFile(getContextJob()).exists())
                //noinspection ResultOfMethodCallIgnored
                getPhotoTempFile(getContextJob()).delete();

            try {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes to the temp file's URI, and FLAG_GRANT_WRITE_URI_PERMISSION
                // lets the camera app write there. The result comes back in onActivityResult under
                // REQUEST_CAMERA_PIC.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriFromPath(getPhotoTempFile(getContextJob())));
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent,Common.REQUEST_CAMERA_PIC);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                new MessageBoxHelper(this).showMessageBox(e.getMessage());
            }
        }
        else
        {
            // Final completion steps. They run at once, or after the over-torque reason form when
            // any bolt is non-conformant.
            Runnable callback = ()->{
                try {
                    // Add GPS
                    if (GpsHelper.getInstance().hasLocation()) {

                        GpsHelper.GpsResult gpsLocation = GpsHelper.getInstance().getCurrentLocation();
                        getContextJob().Latitude = gpsLocation.getLat();
                        getContextJob().Longitude = gpsLocation.getLon();
                        getContextJob().LocationProvider = gpsLocation.getProvider();
                        getContextJob().Accuracy = gpsLocation.getAccuracy();
                    }

                    // Compress & move to upload folder
                    JobManager.getInstance().compressJob(this, getContextJob(), Common.getUploadRoot());

                    // The shared job is cleared before finish. onDestroy clears it again, which
                    // does no harm.
                    JobManager.getInstance().setContextJob(null);
                    Toast.makeText(this, "Job completed OK", Toast.LENGTH_SHORT).show();
                    finish();
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    // On failure the activity stays open, so the job is neither cleared nor
                    // finished.
                    new MessageBoxHelper(this).showMessageBox(e1.getMessage());
                }
            };

            // Non-conformant bolts need a reason first, so the callback is stored and the smart
            // form opens. Otherwise the job completes immediately.
            if(getContextJob().anyBoltsNonConformant()) captureOverTorqueReason(callback);
            else callback.run();

        }
    }

    private void handleStateChange()
    {
        // Reset first because the device branches below set the status text red.
        torqueGaugeStatus.setTextColor(defaultTextColour);

        // With no context job nothing is shown or started.
        if(getContextJob() != null) {
            if (getContextJob().allBoltsTorqued()) {

                torqueGaugeStatus.setText("All bolts torqued");

                // The message box answer is passed straight through as takePhoto, so answering yes
                // opens the camera and answering no completes without a photo.
                MessageBoxHelper.MessageBoxCallback callback = this::completeJob;

                if (!getContextJob().HasPhoto)
                    new MessageBoxHelper(this).showMessageBox("All bolts appear to have been torqued correctly. Would you like to attach a photo to this job?", callback, callback);
                else
                    callback.execute(false);

            } else if (selectedDevice == null) {
                // Ask user to select torque wrench
                torqueGaugeStatus.setText("No torque wrench selected");
                torqueGaugeStatus.setTextColor(Color.parseColor("#EE3A43"));
                // Opens the scan dialog. A device chosen there sets selectedDevice and calls back
                // into this method, which then takes the connect branch.
                selectTorqueWrench();
            } else if (connectedTorqueWrench == null || !connectedTorqueWrench.isConnected()) {
                // Selected device, connect
                torqueGaugeStatus.setText("Connecting to torque wrench...");
                torqueGaugeStatus.setTextColor(Color.parseColor("#EE3A43"));
                final DoTorque that = this;

                // The result arrives on a callback, so every UI change below is posted with
                // runOnUiThread.
                TorqueWrench.Connect(selectedDevice, (torqueWrench, ex) -> {
                    that.runOnUiThread(() -> {
                        if (ex != null) {
                            // Connection failed, try again?
                            MessageBoxHelper.MessageBoxCallback messageBoxCallback = tryagain -> {
                                if (tryagain) {
                                    // Try to connect again
                                    that.selectedDevice = null;
                                    that.handleStateChange();
                                } else {
                                    that.finish();
                                }
                            };

                            new MessageBoxHelper(that).showMessageBox("Failed to connect to torque wrench. Would you like to try again?", messageBoxCallback, messageBoxCallback);
                        } else {
                            // Request serial number (also tests comms)
                            torqueWrench.getFactoryConfig(factoryConfigTorqueWrenchResponse->that.runOnUiThread(() -> {
                                if (!factoryConfigTorqueWrenchResponse.isErrored()) {
                                    // Connected OK, have serial number etc
                                    // Warn if the firmware version on the torque wrench has not been tested
                                    String versionNumber = factoryConfigTorqueWrenchResponse.getResult().getVersionNumber();
                                    if (!Common.isProductVersionTested(versionNumber)) {
                                        new MessageBoxHelper(that).showMessageBox(String.format("Warning - the software on this torque wrench (%s) has not been tested with this version of the app. Results may vary", versionNumber));
                                    }

                                    // Builds the label as part number, serial and version, so part
                                    // "A", serial "B" and version "1.2" give "A - B (v1.2)".
                                    String friendlyDevName = String.format("%s - %s (v%s)", factoryConfigTorqueWrenchResponse.getResult().getPartNumber(), factoryConfigTorqueWrenchResponse.getResult().getSerialNumber(), factoryConfigTorqueWrenchResponse.getResult().getVersionNumber());

                                    Common.saveTorqueWrenchDescription(that, that.selectedDevice, friendlyDevName);

                                    // The job's LoggerId records the wrench's serial number.
                                    that.getContextJob().LoggerId = factoryConfigTorqueWrenchResponse.getResult().getSerialNumber();

                                    Toast.makeText(that, "Connected to torque wrench OK", Toast.LENGTH_SHORT).show();

                                    HyperLog.v(Common.TAG, that.getContextJob().toString());
                                    HyperLog.v(Common.TAG, String.format("Number of bolts: %d", that.getContextJob().NumberOfBolts));
                                    HyperLog.v(Common.TAG, String.format("Torque value: %.2f", that.getContextJob().TorqueValue));
                                    HyperLog.v(Common.TAG, String.format("Torque order: %s", Arrays.toString(that.torqueGauge.getTorqueOrder())));

                                    // Stored only now, after the config read succeeded, so
                                    // torqueNextBolt's connected check passes.
                                    that.connectedTorqueWrench = torqueWrench;
                                    that.torqueNextBolt();
                                } else {
                                    new MessageBoxHelper(that).showMessageBox("Failed to get device serial number. Please try again");
                                    // The wrench is dropped and the device cleared, so
                                    // handleStateChange goes back to the selector.
                                    torqueWrench.disconnect();
                                    that.selectedDevice = null;
                                    that.handleStateChange();
                                }
                            }));
                        }

                        // Whenever Connect returns a wrench object, the listener is registered
                        // straight away, without waiting for the config reply.
                        if (torqueWrench != null) {
                            torqueWrench.setConnectionStateListener(connectionState -> that.runOnUiThread(() -> {
                                switch (connectionState) {
                                    case RECONNECTED: {
                                        // After a reconnect the current bolt starts again: its
                                        // target and live stream are set up afresh, and since the
                                        // captured count did not change, the same bolt is chosen.
                                        that.torqueNextBolt();
                                    }
                                    break;
                                    case RECONNECTING: {
                                        that.torqueGaugeStatus.setText("Reconnecting to torque wrench...");
                                        that.torqueGaugeStatus.setTextColor(Color.parseColor("#EE3A43"));
                                    }
                                    break;
                                    case DISCONNECTED: {
                                        // Disconnected
                                        Toast.makeText(that, "Connection to torque wrench lost", Toast.LENGTH_SHORT).show();
                                        // Clearing the device sends handleStateChange to the
                                        // selector branch, which is checked before the connection
                                        // state.
                                        that.selectedDevice = null;
                                        that.handleStateChange();
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }));
                        }
                    });
                });
            }
        }
    }

    private BaseTorqueJob getContextJob()
    {
        // Returns null when JobManager has no context job, and the cast fails if the job is not a
        // BaseTorqueJob.
        return (BaseTorqueJob)JobManager.getInstance().getContextJob();
    }

    private void setupTorqueGauge() {

        BaseTorqueJob job = getContextJob();

        // Alpha 150 keeps the bolt's drawing visible under the result colour.
        paintGood.setColor(Color.argb(150, 0, 255, 0));
        paintBad.setColor(Color.argb(150, 255, 0, 0));

        boltFillPaintDefault.setColor(Color.argb(64,96,125,139));
        boltStrokePaintDefault.setStrokeWidth(10);
        boltStrokePaintDefault.setColor(Color.argb(32,255,255,255));

        boltFillPaintActiveDefault.setColor(Color.argb(255,135,175,193));
        boltStrokePaintActiveDefault.setStrokeWidth(boltStrokePaintDefault.getStrokeWidth());
        boltStrokePaintActiveDefault.setColor(Color.rgb(255, 193, 7));

        torqueGauge.setDrawOuterRingText(true);
        torqueGauge.setOuterRingStrokeSDR(5);

        // One hexagonal BoltData per bolt in the job. A job with zero bolts gets an empty array.
        TorqueGauge.BoltData[] boltData = new TorqueGauge.BoltData[job.NumberOfBolts];

        for (int b = 0; b < boltData.length; b++) {
            boltData[b] = setupBoltData(new TorqueGauge.BoltData(new PolygonalDrawable(TorqueGauge.SIDES_HEXAGON)));
        }

        torqueGauge.setBoltData(boltData);

        HyperLog.v(Common.TAG, String.format(".setupTorqueGauge: target = %.2f",job.TorqueValue));
        // The arc's maximum is twice the target, so a target of 45.5 gives 91 after truncation.
        HyperLog.v(Common.TAG, String.format(".setupTorqueGauge: setMax = %d",(int)(job.TorqueValue * 2)));
        HyperLog.v(Common.TAG, String.format(".setupTorqueGauge: setThresholdMinValue = %d",(int)Math.floor(job.getMinimumTorque())));
        HyperLog.v(Common.TAG, String.format(".setupTorqueGauge: setThresholdMaxValue = %d",(int)Math.ceil(job.getMaximumTorque())));

        // Setup central gauge value
        innerView = new ArcProgress(this);
        innerView.setSuffixText("");
        innerView.setBottomText("N⋅m");
        innerView.setTextSize(Utils.sp2px(getResources(), 48));
        innerView.setBottomTextSize(Utils.sp2px(getResources(), 24));
        innerView.setSuffixTextSize(innerView.getTextSize());
        innerView.setTextColor(Color.BLACK);
        innerView.setMin(0);
        // The int cast truncates, so the scale ends at a whole number at or below twice the
        // target.
        innerView.setMax((int)(job.TorqueValue * 2));
        innerView.setFinishedStrokeColor(Color.rgb(255,255,0));
        innerView.setFillProgress(false);
        innerView.setUnfilledProgressIndicatorWidth(5);
        innerView.setStrokeWidth(55);
        innerView.setStrokeCap(Paint.Cap.BUTT);
        innerView.setArcAngle(220);
        // The threshold values are truncated toward zero, so a maximum torque of 49.6 becomes 49
        // on the arc.
        innerView.setThresholdMinValue((int)job.getMinimumTorque());
        innerView.setThresholdMaxValue((int)job.getMaximumTorque());
        innerView.setThresholdMinStrokeColor(Color.rgb(238,58,67));
        innerView.setThresholdMaxStrokeColor(Color.rgb(238,58,67));
        innerView.setUnfinishedStrokeColor(Color.rgb(31,178,90));

        torqueGauge.setInnerView(innerView, 1.3f);
    }

    private TorqueGauge.BoltData setupBoltData(TorqueGauge.BoltData boltData)
    {
        // Every bolt gets the same size, scale and alpha, and the paint objects shared by all
        // bolts.
        boltData.setBoltSize(95);
        boltData.setFillPaint(boltFillPaintDefault);
        boltData.setStrokePaint(boltStrokePaintDefault);
        boltData.setFillPaintActive(boltFillPaintActiveDefault);
        boltData.setStrokePaintActive(boltStrokePaintActiveDefault);
        boltData.setInnerDrawableScale(0.8f);
        boltData.setInnerDrawableAlpha(200);
        return boltData;
    }

    final void selectTorqueWrench() {

        // handleStateChange can run again while the dialog is open (for example from onResume),
        // and this check keeps it to a single dialog and a single scan.
        if(deviceSelectorDialog != null && deviceSelectorDialog.isShowing()) return;

        // A new adapter each time drops the devices found in any earlier scan.
        discoveredDevices = new BluetoothDeviceDataAdapter(this, R.layout.layout_picker_device_element);

        AlertDialog.Builder deviceSelectorBuilder = new AlertDialog.Builder(this);
        View deviceSelectorView = getLayoutInflater().inflate(R.layout.layout_picker_device, null);

        ListView deviceSelectorDevices = deviceSelectorView.findViewById(R.id.layout_picker_device_list);

        deviceSelectorBuilder.setView(deviceSelectorView);
        deviceSelectorBuilder.setTitle("Searching for devices...");

        // Not cancelable, so the dialog closes only through the Cancel button or by picking a
        // device.
        deviceSelectorBuilder.setCancelable(false);

        deviceSelectorDialog = deviceSelectorBuilder.create();

        final DoTorque that = this;
        // The dialog button dismisses the dialog, and the scan stops for either answer. Confirming
        // ends the activity, and declining reopens the selector with a fresh scan.
        deviceSelectorDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageBoxHelper.MessageBoxCallback callback = confirmed -> {
                    if(that.currentScanner != null)
                        that.currentScanner.stop();
                    if(confirmed)
                        that.finish();
                    else
                        that.selectTorqueWrench();
                };
                new MessageBoxHelper(that).showMessageBox("Are you sure you want to cancel? The current job will be lost.",callback,callback);
            }
        });

        deviceSelectorDialog.show();

        deviceSelectorDevices.setClickable(true);
        deviceSelectorDevices.setAdapter(discoveredDevices);
        // Picking a device stops the scan, closes the dialog and calls handleStateChange again,
        // which now takes the connect branch.
        deviceSelectorDevices.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDeviceContainer selectedDeviceContainer = that.discoveredDevices.getItem(position);

            if(that.currentScanner != null)
                that.currentScanner.stop();
            that.deviceSelectorDialog.dismiss();
            that.selectedDevice = selectedDeviceContainer.device;
            that.handleStateChange();
        });

        // Start scanning
        currentScanner=BluetoothCommunicator.Scan(getApplicationContext(),TorqueWrench.DeviceDescription(), (device, err, scanner) -> {
            that.runOnUiThread(() -> {
                if(err != null)
                {
                    Toast.makeText(that,err.getMessage(),Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Log.v(Common.TAG,String.format("Device: %s",device.getName()));
                    that.discoveredDevices.add(new BluetoothDeviceContainer(device));
                }
            });
        });
    }

    private TorqueTarget getTorqueTarget()
    {
        // The target is the job's TorqueValue in newton metres.
        return new TorqueTarget(
                Unit.NEWTON_METER, 0, 0, getContextJob().TorqueValue, false, 0);
    }

    /**
     * The next bolt is chosen by how many values are already captured: the gauge's torque order
     * holds each bolt's 1-based tightening step, and seq is the 1-based number of the bolt whose
     * step comes next. For example, with order [1,3,5,2,4] and one value captured, seq is 4 and
     * the bolt data index is 3.
     */
    private void torqueNextBolt() {

        if (getContextJob() != null) {

            if (getContextJob().allBoltsTorqued()) {
                // The wrench is released before handleStateChange shows the completion prompts.
                disconnectTorqueWrench();

                handleStateChange();
            } else if (connectedTorqueWrench != null && connectedTorqueWrench.isConnected()) {

                // Number of values already captured, which is also the 0-based tightening step now
                // due.
                int currentTorqueValueIndex = getContextJob().torqueValuesCaptured();

                // The step must be in getTorqueOrder(). The allBoltsTorqued check above is what
                // stops it before the end.
                int bolt = 0;
                while (torqueGauge.getTorqueOrder()[bolt] != currentTorqueValueIndex + 1) bolt++;
                final int seq = bolt + 1;
                final float targetTorque = getContextJob().TorqueValue;
                final TorqueGauge.BoltData boltData = torqueGauge.getBoltData(seq - 1);

                HyperLog.v(Common.TAG, String.format("Torquing bolt %d of %d at sequence %d", currentTorqueValueIndex + 1, getContextJob().NumberOfBolts, seq));

                saySomething(String.format("Now torque bolt %d", currentTorqueValueIndex + 1));

                // Reset the peak so the reading left from the previous bolt is not carried into
                // this one.
                currentLiveTorque = 0f;

                torqueGaugeStatus.setText(String.format("Torque bolt number %d to %.2f Nm", currentTorqueValueIndex + 1, targetTorque));
                torqueGaugeStatus.setTextColor(defaultTextColour);

                // The animator is kept so an accepted final reading can cancel it.
                boltAnimator = torqueGauge.setActiveBoltIndexAnimated(seq - 1, 3500, 0);

                displayCurrentLiveTorque(0);

                final DoTorque that = this;
                // The live stream starts only once the target has been set without error. If
                // setting the target fails, the bolt stays active with no stream.
                that.connectedTorqueWrench.setTorqueTarget(getTorqueTarget(), setTorqueTargetTorqueWrenchResponse -> {
                    if (!setTorqueTargetTorqueWrenchResponse.isErrored()) {
                        that.connectedTorqueWrench.startLiveStream(liveStreamTorqueWrenchResponse -> {
                            if (!liveStreamTorqueWrenchResponse.isErrored()) {
                                TorqueLiveStreamResponse r = liveStreamTorqueWrenchResponse.getResult();

                                if (r.getTorqueLiveData() != null) {
                                    float liveTorque = r.getTorqueLiveData().getTorque();
                                    // Only rises, so the display holds the peak: readings of 10,
                                    // 30 and 25 show 30.
                                    if(liveTorque > that.currentLiveTorque) that.currentLiveTorque = liveTorque;
                                } else if (r.getFinalResponse() != null) {
                                    // Final response received, dispose current transaction
                                    float finalTorque = r.getFinalResponse().getTorque();
                                    String notificationStr = String.format(
                                            "Bolt %s reached torque value of %.2f N⋅m", currentTorqueValueIndex + 1,
                                            finalTorque);

                                    // The minimum is included and the maximum is not. With a
                                    // minimum of 40 and a maximum of 50, 40.0 and 45.0 are
                                    // conformant but 50.0 is not.
                                    boolean conformantBolt = (
                                            finalTorque >= that.getContextJob().getMinimumTorque() &&
                                                    finalTorque < that.getContextJob().getMaximumTorque()
                                    );

                                    // Arrives on the stream callback, so the UI work is posted to
                                    // the UI thread.
                                    that.runOnUiThread(() -> {
                                        // A reading below the minimum is discarded: the peak
                                        // resets, the transaction is not disposed and the same
                                        // bolt stays active, so the operator keeps tightening.
                                        boolean forceNonConformant = finalTorque < that.getContextJob().getMinimumTorque();

                                        if (forceNonConformant) {
                                            that.currentLiveTorque = 0;
                                        } else {
                                            HyperLog.v(Common.TAG, notificationStr);
                                            Toast.makeText(that, notificationStr, Toast.LENGTH_SHORT).show();
                                            // Only a reading that is not discarded closes the
                                            // wrench transaction.
                                            that.connectedTorqueWrench.disposeCurrentTransaction();

                                            boltAnimator.cancel();
                                            that.torqueGauge.setActiveBoltIndex(TorqueGauge.SELECTED_BOLT_NONE);

                                            // Accepting records the value, which raises the
                                            // captured count, so the following torqueNextBolt
                                            // moves to the next step. Rejecting records nothing,
                                            // so the same bolt is chosen again.
                                            MessageBoxHelper.MessageBoxCallback callback = restartNextBolt -> {
                                                if (restartNextBolt) {
                                                    Drawable drawable;

                                                    if (conformantBolt) {
                                                        drawable = that.getResources().getDrawable(R.drawable.ic_happy);
                                                    } else {
                                                        drawable = that.getResources().getDrawable(R.drawable.ic_sad);
                                                    }

                                                    boltData.setInnerDrawable(drawable);
                                                    boltData.setFillPaint(conformantBolt ? that.paintGood : that.paintBad);

                                                    // Must come before the following torqueNextBolt
                                                    // call, because the captured count decides which
                                                    // bolt comes next.
                                                    that.getContextJob().addTorqueValue(finalTorque, seq, conformantBolt);
                                                }

                                                that.torqueNextBolt();
                                            };

                                            if (conformantBolt) {
                                                that.saySomething(String.format("Bolt %d torqued correctly", currentTorqueValueIndex + 1));
                                                that.notifyUser(Common.VIBRATE_PATTERN_SUCCESS);
                                                // Conformant readings are accepted without asking
                                                // the operator.
                                                callback.execute(true);
                                            } else {
                                                that.saySomething(String.format("Caution, bolt %d has over-torqued", currentTorqueValueIndex + 1));
                                                that.notifyUser(Common.VIBRATE_PATTERN_FAIL);

                                                // Readings below the minimum never reach this point,
                                                // so a non-conformant reading here is at or above
                                                // the maximum, and the operator decides whether to
                                                // keep it.
                                                new MessageBoxHelper(that).showMessageBox(String.format("You have over-torqued this bolt to %.2f N⋅m. Would you like to accept this value?", finalTorque), callback, callback);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

            }
        }
    }

    private void captureOverTorqueReason(Runnable callback)
    {
        // Stored until SmartFormCaptureComplete runs it after the form returns.
        captureOverTorqueReasonCallback = callback;
        // The operator is built from the welder root and the profile Reference, which
        // UUID.fromString must be able to parse or an IllegalArgumentException is thrown.
        smartFormManager.captureFormData(new Operator(Common.getWelderRoot(), UUID.fromString(WelderManager.getInstance().getProfile().Reference)),Common.getSmartFormFromResource(this,R.raw.action_overtorque));
    }

    @Override
    public void SmartFormCaptureComplete(SmartFormManager.SmartFormManagerDelegateResult result) {

        try {
            // The stored callback completes the job only once the reason is mapped onto it. A
            // mapping failure is shown and the job is not completed.
            smartFormManager.mapResultToObject(this, getContextJob(), result);
            if(captureOverTorqueReasonCallback != null)
                captureOverTorqueReasonCallback.run();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            new MessageBoxHelper(this).showMessageBox(ex.getMessage());
        }
    }

    @Override
    public boolean shouldCheckForPermissions() {
        // Returns false to the inherited permission-check hook.
        return false;
    }
}
