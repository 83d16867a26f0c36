/*
 * Checks that MessageBoxHelper sends each button press to the callback given for that button,
 * passing true for the positive button and false for the negative. Four boxes are shown in turn on
 * a Robolectric activity, and every answer is tagged and collected in one list. The click helper
 * presses a button on the most recently shown dialog and then drains the main looper, so the
 * callback has run before the next box opens.
 */
package uk.co.elririx.cphelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxHelperTest {

    @Test
    public void eachAnswerReachesItsCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageBoxHelper helper = new MessageBoxHelper(activity);
        List<String> answers = new ArrayList<>();

        helper.showMessageBox("Saved", result -> answers.add("ok:" + result));
        click(DialogInterface.BUTTON_POSITIVE);

        // One callback given for both answers, as the screens do.
        MessageBoxHelper.MessageBoxCallback both = result -> answers.add("both:" + result);
        helper.showMessageBox("Accept?", both, both);
        click(DialogInterface.BUTTON_POSITIVE);
        helper.showMessageBox("Accept?", both, both);
        click(DialogInterface.BUTTON_NEGATIVE);

        helper.showMessageBox("Delete?", result -> answers.add("yes:" + result), result -> answers.add("no:" + result));
        click(DialogInterface.BUTTON_NEGATIVE);

        // The "Delete?" box has separate callbacks, so its negative press adds only "no:false" and
        // never a "yes:" entry.
        assertEquals(List.of("ok:true", "both:true", "both:false", "no:false"), answers);
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
