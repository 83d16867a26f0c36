/*
 * Runs torque jobs through the DoTorque screen and checks the zip each one leaves in the upload
 * root. The first test starts from the main screen with a welder and profile set, a simulated GPS
 * fix and a wrench on firmware 2.50. It tightens five bolts, declines the photo, gives an
 * over-torque reason and reads job.dat back from the zip. The second test builds a one-bolt job
 * with its value already captured, answers the screen's camera request with a generated JPEG and
 * checks that the photo lands in the zip. MainActivityTest reuses enter to fill dialog fields by
 * tag.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elririx.stubs.Waiting.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.Common;
import uk.co.elririx.smarttorque.objects.JobTorque;
import uk.co.elririx.stubs.TorqueWrenchDevice;

@RunWith(RobolectricTestRunner.class)
public class DoTorqueTest {
    /** The over-torque form's reason field. */
    private static final String REASON = "c87b6718-f69a-4a50-850d-586746bbb9bd";

    @Test
    public void fiveBoltJobFromTheMainScreenIsZippedForUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location and Bluetooth permissions are granted before any screen starts, because the job
        // takes a location fix and the screen scans for the wrench.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Name = "Alan";
        welder.Reference = UUID.randomUUID().toString();
        WelderManager.WelderProfile profile = new WelderManager.WelderProfile();
        profile.Reference = UUID.randomUUID().toString();
        welder.Profiles = new WelderManager.WelderProfile[] { profile };
        WelderManager.getInstance().setWelder(welder);
        WelderManager.getInstance().setProfile(profile);
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(app, "TW-5", "00:11:22:33:44:99", "SN5005");
        // Firmware 2.50 makes the screen warn on the first bolt, and the loop below checks that
        // warning and accepts it.
        wrench.setFirmwareVersion("2.50");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.125);
        location.setAccuracy(8);
        // The fix is simulated before the job form opens, and its latitude, longitude and accuracy
        // are asserted in the zipped job.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        main.findViewById(R.id.torque_job).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The tags select the form's fields. 'JOB-7' is later asserted as the zipped job
        // reference, and the five bolts and the 40 N·m target used below come from this form.
        enter(form, "a83ca546-b08e-4eb2-a2b1-1c82658f9311", "JOB-7");
        enter(form, "62254c4b-a0bc-4642-bb5a-7975e59eb46c", "5");
        enter(form, "e73cbfa0-4775-4032-8677-985a185ac612", "40");
        enter(form, "e609a2e4-ed96-43a5-b72e-8c37e487170a", "Flange");
        enter(form, "135a7925-1515-437c-ad3c-aebf04c52d0d", "Pump house");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent started = shadowOf(main).getNextStartedActivity();
        // The job is taken while it is JobManager's context job, so that its captured count and
        // InternalJobReference can be read later.
        BaseTorqueJob job = (BaseTorqueJob) JobManager.getInstance().getContextJob();
        // The intent the main screen started is passed to the builder, so DoTorque gets the extras
        // it was launched with.
        DoTorque screen = Robolectric.buildActivity(DoTorque.class, started).setup().get();

        ListView picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_picker_device_list);
        waitFor(() -> picker.getAdapter().getCount() == 1);
        picker.performItemClick(null, 0, 0);

        // 40 N·m ± 4 %: the third bolt goes over 41.6 and is accepted all the same, the fourth is
        // exactly the minimum
        float[] applied = {40.2f, 40.5f, 43.0f, 38.4f, 40.1f};
        for (int bolt = 0; bolt < applied.length; bolt++) {
            // Lambdas may capture only effectively final locals, so streams and captured hold this
            // bolt's count while bolt itself keeps changing.
            long streams = bolt + 1;
            // Before bolt n is applied, the wrench must have received n 'RE:2' requests and be
            // streaming. For the third bolt, bolt is 2 and the test waits for the third such
            // request.
            waitFor(() -> wrench.getRequests().stream().filter("RE:2"::equals).count() == streams && wrench.isStreaming());
            if (bolt == 0) {
                // The warning quotes the firmware version, and accepting it lets the first bolt go
                // ahead.
                assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(2.50) has not been tested"));
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            wrench.applyTorque(applied[bolt]);
            if (bolt == 2) {
                // Only the third bolt, at 43.00 against a 41.6 upper limit, raises this dialog.
                // Accepting it keeps the value, which is stored as non-conformant.
                waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("over-torqued this bolt to 43.00"));
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            int captured = bolt + 1;
            // Waiting for the job's count to reach bolt + 1 ensures each value is recorded before
            // the next one is applied.
            waitFor(() -> job.torqueValuesCaptured() == captured);
        }

        waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("attach a photo"));
        // This declines the photo. The reason form opens next, and the wait below polls until the
        // newest dialog holds the REASON field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag(REASON) != null);
        AlertDialog reason = ShadowAlertDialog.getLatestAlertDialog();
        enter(reason, REASON, "Seized thread");
        reason.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen finishes once the job is saved, so the zip is read only after that.
        waitFor(screen::isFinishing);

        // The zip is named after the job's internal reference and holds the job as JSON in
        // job.dat.
        JsonObject zipped = JsonParser.parseString(readZipped(new File(Common.getUploadRoot(), job.InternalJobReference + ".zip"))).getAsJsonObject();
        JsonArray values = zipped.getAsJsonArray("TorqueValues");
        assertEquals(5, values.size());
        // Each step is stored under the bolt whose label is that step
        String[] labels = screen.torqueGauge.getBoltLabels();
        for (int i = 0; i < 5; i++) {
            JsonObject value = values.get(i).getAsJsonObject();
            // BoltIndex is 1-based. A value with BoltIndex 3 is checked against labels[2], which
            // must read that value's step number.
            assertEquals(String.valueOf(i + 1), labels[value.get("BoltIndex").getAsInt() - 1]);
            assertEquals(applied[i], value.get("Value").getAsFloat(), 0.001);
            // Only index 2, the 43.0 value, is non-conformant. The 38.4 value equals the lower
            // limit and counts as conformant.
            assertEquals(i != 2, value.get("Conformant").getAsBoolean());
        }
        assertEquals("JOB-7", zipped.get("JobReference").getAsString());
        assertEquals("Seized thread", zipped.get("OverTorqueReason").getAsString());
        assertEquals("SN5005", zipped.get("LoggerId").getAsString());
        assertEquals("51.5", zipped.get("Latitude").getAsString());
        assertEquals("-0.125", zipped.get("Longitude").getAsString());
        assertEquals(8, zipped.get("Accuracy").getAsInt());
        assertTrue(wrench.getRequests().contains("TR:L:UNT0,SNG0,ANG0,TRQ40.0,ADT0,NUM0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraIsImportedIntoTheJob() throws Exception {
        // As on a device, the public pictures folder lies inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The job has one bolt and one value already captured. DoTorque therefore starts with
        // every bolt done, and its first dialog is answered with the positive button.
        JobTorque job = JobManager.getInstance().createNewJob(JobTorque.class, null);
        job.NumberOfBolts = 1;
        job.addTorqueValue(24.1f, 1, true);
        JobManager.getInstance().setContextJob(job);
        ActivityController<DoTorque> controller = Robolectric.buildActivity(DoTorque.class).setup();
        DoTorque screen = controller.get();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the camera intent has been started by the time
        // it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        // Other activities may have been started first, so intents are skipped until the
        // image-capture one appears. If there is none, camera becomes null and the loop throws.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = shadowOf(screen).getNextStartedActivity();
        }
        // The screen chose the output location, and the test writes a 400 by 300 JPEG there, as a
        // camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The test delivers RESULT_OK for the capture intent and then pauses and resumes the
        // screen, as when the user returns from the camera.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
        controller.pause().resume();
        waitFor(screen::isFinishing);
        // Once the screen is gone, its live torque display is no longer refreshed
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // If anything still posted to the main looper after destroy, work would be pending after
        // this half second and the idle check would fail.
        Thread.sleep(500);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        File zip = new File(Common.getUploadRoot(), job.InternalJobReference + ".zip");
        byte[] photo = readZipped(zip, "photo.jpg");
        // A width of 400 shows that the zipped photo is the bitmap written above.
        assertEquals(400, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        assertTrue(JsonParser.parseString(readZipped(zip)).getAsJsonObject().get("HasPhoto").getAsBoolean());
    }

    /**
     * Reads job.dat from the zip as UTF-8 text so it can be parsed as JSON.
     */
    private static String readZipped(File zip) throws Exception {
        return new String(readZipped(zip, "job.dat"), StandardCharsets.UTF_8);
    }

    /**
     * Returns the bytes of the first entry with exactly this name, since readAllBytes stops at the
     * end of the current entry. When nothing matches, the test fails with a message naming the
     * entry and the zip.
     */
    private static byte[] readZipped(File zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    return in.readAllBytes();
                }
            }
        }
        throw new AssertionError("no " + name + " in " + zip);
    }

    /**
     * Package-visible so MainActivityTest can reuse it. It sets the text of the EditText tagged
     * fieldId in the dialog's view tree, and a missing tag gives a NullPointerException.
     */
    static void enter(AlertDialog form, String fieldId, String value) {
        ((EditText) form.getWindow().getDecorView().findViewWithTag(fieldId)).setText(value);
    }
}
