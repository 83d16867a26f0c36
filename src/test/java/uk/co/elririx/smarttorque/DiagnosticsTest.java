/*
 * Drives the diagnostics screen end to end against a BlueBoxServer and a TorqueWrenchDevice. A
 * welder is set before each test and logged out after it, and the welder's username becomes part
 * of the uploaded log's name. The first test picks the wrench from the device dialog, applies
 * torque and reads the log back from the server. The second puts a server that refuses uploads on
 * the same port and checks the failure toast.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.elririx.stubs.Waiting.waitFor;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.stubs.BlueBoxServer;
import uk.co.elririx.stubs.BlueBoxServerRule;
import uk.co.elririx.stubs.TorqueWrenchDevice;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * The rule supplies the server that server.get() returns, and the first test reads the
     * uploaded log from it.
     */
    @Rule
    public final BlueBoxServerRule server = new BlueBoxServerRule();

    @Before
    public void login() {
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Name = "Alan Fitter";
        welder.Username = "alan";
        welder.Reference = "3f1c2a9e-5b7d-4c1e-9a2f-0d6b8e4c1a01";
        WelderManager.getInstance().setWelder(welder);
    }

    @After
    public void logout() {
        WelderManager.getInstance().logout();
    }

    @Test
    public void startRunsToTheFinalValueAndUploadsTheLog() throws Exception {
        Diagnostics screen = Robolectric.buildActivity(Diagnostics.class).setup().get();
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(screen.getApplication(), "TW-4", "00:11:22:33:44:88", "SN4004");

        ArrayList<View> start = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(start, screen.getString(R.string.start), View.FIND_VIEWS_WITH_TEXT);
        // The start text may match more than one view, so only the first Button among the matches
        // is clicked.
        start.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        ListView picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layout_picker_device_list);
        // The device list fills asynchronously, so the test waits for the one wrench to appear
        // before clicking row 0.
        waitFor(() -> picker.getAdapter().getCount() == 1);
        picker.performItemClick(null, 0, 0);

        // The wrench is set to the 5 N·m test target, then pulled to 5.3 N·m
        waitFor(wrench::isStreaming);
        wrench.applyTorque(5.3f);
        // The filename and the stored log are checked only after the toast confirms the upload.
        waitFor(() -> "Upload completed OK".equals(ShadowToast.getTextOfLatestToast()));

        // The upload name must begin with the username and today's date in this pattern, followed
        // by a dash.
        String day = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyddMM"));
        assertTrue(screen.uploadFilename, screen.uploadFilename.startsWith("smarttorque-alan-" + day + "-"));
        String log = server.get().getLog(screen.uploadFilename);
        assertTrue(log, log.contains("Connected OK"));
        assertTrue(log, log.contains("Serial: SN4004"));
        assertTrue(log, log.contains("Torque value set OK"));
        // 2.65 is half of the 5.3 applied, and the log must hold that reading as well as the final
        // one.
        assertTrue(log, log.contains("Current torque value: 2.650000 nm"));
        assertTrue(log, log.contains("Final torque value: 5.300000 nm"));
        assertTrue(log, log.contains("All finished"));
        // The exact set-up request the screen sent must be among the requests the wrench received.
        assertTrue(wrench.getRequests().contains("TR:L:UNT0,SNG0,ANG0,TRQ5.0,ADT0,NUM0"));
    }

    @Test
    public void logTheServerCannotStoreIsNotReportedAsUploaded() throws Exception {
        // The server's upload folder is a plain file, so it answers the upload with an error status
        server.get().stop();
        // Stopping the rule's server frees its port. The refusing server then listens on the port
        // taken from the smarttorque.server property, which is the address the app uploads to.
        BlueBoxServer refusing = BlueBoxServer.start(URI.create(System.getProperty("smarttorque.server")).getPort(),
                null, File.createTempFile("uploads", null));
        try {
            Diagnostics screen = Robolectric.buildActivity(Diagnostics.class).setup().get();
            // Calling onFinish directly starts the upload without a wrench run.
            screen.onFinish(null);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Upload failed (500)", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            refusing.stop();
        }
    }
}
