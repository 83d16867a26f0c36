/*
 * Opens the main screen with a welder and profile already set and no context job. It then checks
 * the status label, the pre-use check form, the about dialog and logging out. The pre-use check
 * test fills the form with DoTorqueTest.enter and reads the resulting job back from JobManager.
 * idle runs the work posted to the main looper, so dialogs and started services are in place
 * before they are checked.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elririx.smarttorque.DoTorqueTest.enter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.UUID;

import uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter.AboutElement;
import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.Common;
import uk.co.elririx.smarttorque.objects.JobPreUseCheck;

/**
 * The main screen as the user finds it once logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are kept in fields so the tests can compare the job's values and the about dialog's
     * values with them.
     */
    private WelderManager.Welder welder;
    private WelderManager.WelderProfile profile;

    @Before
    public void logIn() {
        welder = new WelderManager.Welder();
        welder.Name = "Alan";
        welder.Username = "alan";
        welder.Reference = UUID.randomUUID().toString();
        profile = new WelderManager.WelderProfile();
        profile.Company = "Acme";
        profile.Reference = UUID.randomUUID().toString();
        welder.Profiles = new WelderManager.WelderProfile[] { profile };
        WelderManager.getInstance().setWelder(welder);
        WelderManager.getInstance().setProfile(profile);
        // Clearing the context job drops any job an earlier test left in the shared JobManager, so
        // the pre-use check creates its own.
        JobManager.getInstance().setContextJob(null);
    }

    @Test
    public void statusLabelShowsAndOpensTheProblemsAndTheUploadServiceStarts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        TextView status = main.findViewById(R.id.status_label);
        // The status depends on conditions the test does not fix, so any of the three status
        // strings is accepted. The label text serves as the failure message.
        assertTrue(status.getText().toString(), Arrays.asList(
                main.getString(R.string.statusGreen), main.getString(R.string.statusOrange), main.getString(R.string.statusRed))
                .contains(status.getText().toString()));
        // The first service the screen started must be the upload service.
        assertEquals(UploadService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Clicking the status label opens a dialog titled with the app name.
        status.performClick();
        idle();
        AlertDialog problems = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(problems.isShowing());
        assertEquals(main.getString(R.string.app_name), shadowOf(problems).getTitle().toString());
    }

    @Test
    public void preUseCheckCapturesItsFormThenOpensDoTorque() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.pre_use_check).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Fields are filled by tag, and each value entered is asserted on the job below, with 45.5
        // read back as a float.
        enter(form, "a83ca546-b08e-4eb2-a2b1-1c82658f9311", "CHECK-1");
        enter(form, "62254c4b-a0bc-4642-bb5a-7975e59eb46c", "6");
        enter(form, "e73cbfa0-4775-4032-8677-985a185ac612", "45.5");
        enter(form, "e8c6e565-2910-4ba5-8fc4-403d92dfe4f2", "PL-42");
        enter(form, "72eb5e91-a506-4708-a3e7-88c032d11cc5", "Test rig");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming the form starts DoTorque and leaves the new job as JobManager's context job.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(DoTorque.class.getName(), started.getComponent().getClassName());
        JobPreUseCheck job = (JobPreUseCheck) JobManager.getInstance().getContextJob();
        assertEquals("CHECK-1", job.JobReference);
        assertEquals(6, job.NumberOfBolts);
        assertEquals(45.5f, job.TorqueValue, 0.001f);
        assertEquals("PL-42", job.PlantNumber);
        assertEquals("Test rig", job.AssetType);
        // The job carries the logged-in welder's and profile's references and the app version.
        assertEquals(welder.Reference, job.Welder);
        assertEquals(profile.Reference, job.WelderProfile);
        assertEquals(Common.getVersion(main).toString(), job.AppVersion);
    }

    @Test
    public void aboutShowsTheVersionInstallWelderAndProfileThenLogOutReturnsToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // Each row of the about list is an AboutElement, and their Value fields are compared in
        // order.
        ListAdapter elements = ((ListView) about.findViewById(R.id.about_elements)).getAdapter();
        String[] values = new String[elements.getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((AboutElement) elements.getItem(i)).Value;
        }
        // The expected order is app version, install id, welder name and profile company.
        assertEquals(Arrays.asList(Common.getVersion(main).toString(), Common.getInstallID(main), "Alan", "Acme"), Arrays.asList(values));

        shadowOf(main).clickMenuItem(R.id.action_logout);
        // Logging out clears both the welder and the profile and finishes the main screen.
        assertNull(WelderManager.getInstance().getWelder());
        assertNull(WelderManager.getInstance().getProfile());
        assertTrue(main.isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
