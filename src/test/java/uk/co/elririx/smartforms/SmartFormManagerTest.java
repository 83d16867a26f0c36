/*
 * Tests SmartFormManager's data-capture dialog using the torque job form resource. Accepted values
 * come back through the delegate result and map onto JobTorque fields. Empty or mistyped values
 * keep the dialog open with errors on their fields. The helpers tie the dialog to JobTorque: each
 * input is found by a tag equal to the SmartFormField id on the matching JobTorque field, and show
 * and pressOk drain the main looper after acting, so the dialog state is current.
 */
package uk.co.elririx.smartforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

import uk.co.elririx.smartforms.annotations.SmartFormClass;
import uk.co.elririx.smartforms.annotations.SmartFormField;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smartforms.objects.SmartForm;
import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.objects.Common;
import uk.co.elririx.smarttorque.objects.JobTorque;

@RunWith(RobolectricTestRunner.class)
public class SmartFormManagerTest {

    private Activity activity;
    private SmartFormManager manager;
    private SmartFormManager.SmartFormManagerDelegateResult received;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The delegate stores its result in received, which stays null until the form is accepted.
        // This is how the tests tell a refusal from an acceptance.
        manager = new SmartFormManager(activity, result -> received = result, Common.REQUEST_SMARTFORMS);
    }

    /** Job details captured with the torque job's form, as the main screen does it */
    @Test
    public void jobDetailsFormFillsTheJob() throws Exception {
        SmartForm form = Common.getSmartFormFromResource(activity, R.raw.job_torque);
        // The form's id matches JobTorque's SmartFormClass annotation, tying the form to the class
        // that mapResultToObject fills.
        assertEquals(JobTorque.class.getAnnotation(SmartFormClass.class).value(), form.Id);
        AlertDialog dialog = show(form);

        input(dialog, "JobReference").setText("J-1001");
        input(dialog, "NumberOfBolts").setText("6");
        input(dialog, "TorqueValue").setText("32.5");
        input(dialog, "Product").setText("Flange");
        input(dialog, "Location").setText("Bay 4");
        pressOk(dialog);

        assertFalse(dialog.isShowing());
        assertNotNull(received);
        assertEquals(Common.REQUEST_SMARTFORMS, received.RequestCode);

        JobTorque job = new JobTorque();
        // Mapping converts the typed strings to field types: "6" becomes the integer 6 and "32.5"
        // becomes the float 32.5.
        manager.mapResultToObject(activity, job, received);
        assertEquals("J-1001", job.JobReference);
        assertEquals(6, job.NumberOfBolts);
        assertEquals(32.5f, job.TorqueValue, 0f);
        assertEquals("Flange", job.Product);
        assertEquals("Bay 4", job.Location);
    }

    /** Empty required fields and values of the wrong type are refused on their field */
    @Test
    public void validationRefusesEmptyAndWrongTypeValues() {
        AlertDialog dialog = show(Common.getSmartFormFromResource(activity, R.raw.job_torque));
        input(dialog, "JobReference").setText("J-1002");
        input(dialog, "Product").setText("Flange");
        input(dialog, "Location").setText("Bay 4");

        // Both numeric fields are empty, so both get errors, while the filled JobReference has
        // none.
        pressOk(dialog);
        assertTrue(dialog.isShowing());
        assertNull(received);
        assertNotNull(input(dialog, "NumberOfBolts").getError());
        assertNotNull(input(dialog, "TorqueValue").getError());
        assertNull(input(dialog, "JobReference").getError());

        // "2.5" is not a whole number for the bolt count, and "12,5" uses a comma that the float
        // field refuses.
        input(dialog, "NumberOfBolts").setText("2.5");
        input(dialog, "TorqueValue").setText("12,5");
        pressOk(dialog);
        assertTrue(dialog.isShowing());
        assertNull(received);
        assertNotNull(input(dialog, "NumberOfBolts").getError());
        assertNotNull(input(dialog, "TorqueValue").getError());

        input(dialog, "NumberOfBolts").setText("4");
        input(dialog, "TorqueValue").setText("12.5");
        pressOk(dialog);
        assertFalse(dialog.isShowing());
        // Values is keyed by field id and holds the strings exactly as typed.
        assertEquals("4", received.Values.get(id("NumberOfBolts")));
        assertEquals("12.5", received.Values.get(id("TorqueValue")));
    }

    private AlertDialog show(SmartForm form) {
        // Each call builds a new Operator from the files folder and a random UUID.
        manager.captureFormData(new Operator(activity.getFilesDir(), UUID.randomUUID()), form);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String id(String jobField) {
        try {
            return JobTorque.class.getField(jobField).getAnnotation(SmartFormField.class).value();
        } catch (NoSuchFieldException ex) {
            throw new AssertionError(ex);
        }
    }

    private static EditText input(AlertDialog dialog, String jobField) {
        // Searching from the decor view covers every view in the dialog window.
        return dialog.getWindow().getDecorView().findViewWithTag(id(jobField));
    }
}
