/*
 * Runs the AddNewUser screen against the BlueBoxServerRule stub server. The first test checks that
 * a downloaded welder is saved with its profiles and with the local password in place of the
 * server password. It also checks that mismatched local passwords are refused on the confirm
 * field. The second test checks that a rejected login shows the server's own description and saves
 * nothing. fill sets the four input fields, and awaitMessageBox waits out the background download.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elririx.stubs.Waiting.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.stubs.BlueBoxServerRule;

@RunWith(RobolectricTestRunner.class)
public class AddNewUserTest {
    @Rule
    public final BlueBoxServerRule server = new BlueBoxServerRule();

    @Test
    public void downloadedWelderIsSavedWithItsProfilesAndLocalPassword() throws Exception {
        // Characters that the query string reserves travel encoded
        server.get().getWelderByUsername("beth").Password = "beth&pass=1 #+";
        AddNewUser screen = Robolectric.buildActivity(AddNewUser.class).setup().get();
        fill(screen, "beth", "beth&pass=1 #+", "4321", "4322");
        screen.onDownload(null);
        EditText confirm = screen.findViewById(R.id.localpasswordconfirm);
        // The confirm field's error appears straight away, without waiting for any background
        // work.
        assertEquals(screen.getString(R.string.passwordsDoNotMatch), String.valueOf(confirm.getError()));

        confirm.setText("4321");
        screen.onDownload(null);
        AlertDialog done = awaitMessageBox();

        assertEquals(screen.getString(R.string.downloadedWelder), shadowOf(done).getMessage().toString());
        WelderManager.Welder[] saved = WelderManager.getInstance().getWelders();
        assertEquals(1, saved.length);
        // The stored password is the local one, not the server password.
        assertEquals("4321", saved[0].Password);
        assertEquals(server.get().getWelderByUsername("beth").Reference, saved[0].Reference);
        assertEquals(4, saved[0].Profiles.length);
        // Confirming the message box finishes the screen with RESULT_OK.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void wrongServerPasswordShowsTheServersDescription() throws Exception {
        AddNewUser screen = Robolectric.buildActivity(AddNewUser.class).setup().get();
        fill(screen, "alan", "not-alans", "1234", "1234");
        screen.onDownload(null);

        // The message is the server's description, shown as it arrived.
        assertEquals("Invalid username or password", shadowOf(awaitMessageBox()).getMessage().toString());
        assertEquals(0, WelderManager.getInstance().getWelders().length);
    }

    private static void fill(AddNewUser screen, String username, String password, String local, String confirm) {
        ((EditText) screen.findViewById(R.id.username)).setText(username);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.localpassword)).setText(local);
        ((EditText) screen.findViewById(R.id.localpasswordconfirm)).setText(confirm);
    }

    /** Lets the download's background thread and the main looper run until a message box shows. */
    private static AlertDialog awaitMessageBox() throws Exception {
        // A ProgressDialog is also an AlertDialog, so the latest dialog may be the progress box;
        // the wait skips it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
