/*
 * Drives the login screen through its dialogs as a user would. The user taps a welder row, types a
 * password and picks group, subgroup and supervisor, until a confirmation starts MainActivity with
 * the chosen welder and profile set. store saves each welder before the screen is built. Every
 * helper that clicks also idles the main looper, so the next dialog is already showing when
 * latestDialog fetches it. The last test uses the row context menu, where item ids 0, 1 and 2
 * delete a welder, change the password and ask for the unlock code.
 */
package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.managers.WelderManager.Welder;
import uk.co.elririx.smarttorque.managers.WelderManager.WelderProfile;

/**
 * Logging in and managing a stored welder on the Login screen, as the user does it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWeldersTest {

    @Before
    public void setUp() {
        // Logging out first means getWelder starts as null, which the refused-password check
        // depends on.
        WelderManager.getInstance().logout();
        // No network, so the screen does not refresh the stored welders from the server.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void oneProfileGoesFromThePasswordToTheConfirmationAfterAWrongPasswordIsRefused() throws Exception {
        WelderProfile profile = profile("Acme", "", "", "");
        Welder alan = store("alan", "1234", profile);
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        enterPassword(login, "9999");
        AlertDialog refused = latestDialog();
        // A wrong password shows the invalidPassword message. Dismissing it leaves no welder set
        // and MainActivity not started.
        assertEquals(login.getString(R.string.invalidPassword), shadowOf(refused).getMessage().toString());
        click(refused, AlertDialog.BUTTON_POSITIVE);
        // startedActivities drains the queue, so the later check in assertMainActivityStarted sees
        // only screens started after this point.
        assertFalse(startedActivities(login).contains(MainActivity.class.getName()));
        assertNull(WelderManager.getInstance().getWelder());

        enterPassword(login, "1234");
        AlertDialog confirm = latestDialog();
        // With one profile whose group, subgroup and supervisor are empty, the correct password
        // goes straight to a confirmation that ends with the welder's name and the company.
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith("Alan \u25B8 Acme"));
        click(confirm, AlertDialog.BUTTON_POSITIVE);

        assertMainActivityStarted(login, alan, profile);
    }

    @Test
    public void severalProfilesGoThroughGroupSubgroupAndSupervisor() throws Exception {
        WelderProfile chosen = profile("Acme", "North", "Pipes", "Lee");
        // Three of the four profiles are under North and one under South. Picking North and then
        // Pipes leaves two supervisors, and Lee belongs to the third profile, the chosen one.
        Welder alan = store("alan", "1234",
                profile("Acme", "North", "Bolts", "Sam"),
                profile("Acme", "North", "Pipes", "Kim"),
                chosen,
                profile("Acme", "South", "", "Max"));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        enterPassword(login, "1234");

        // Item lists are checked in full and in order: the groups, then the subgroups under North
        // only, then the supervisors under North and Pipes only.
        assertEquals("North", choose("Select Group", new String[] { "North", "South" }, 0));
        assertEquals("Pipes", choose("Select Subgroup", new String[] { "Bolts", "Pipes" }, 1));
        assertEquals("Lee", choose("Select Supervisor", new String[] { "Kim", "Lee" }, 1));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertMainActivityStarted(login, alan, chosen);
    }

    @Test
    public void unnamedWeldersAreNotListedAndProfilesWithoutGroupOrSubgroupGoUnderBlank() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five welders are stored and then saved again with Name cleared.
            Welder unnamed = store("unnamed" + i, "0000");
            unnamed.Name = null;
            WelderManager.getInstance().SaveWelder(unnamed);
        }
        WelderProfile chosen = profile("Acme", null, null, "Lee");
        // Two of the three profiles have a null group and subgroup, and they are offered together
        // under [blank].
        Welder alan = store("alan", "1234", profile("Acme", "North", "Pipes", "Sam"), profile("Acme", null, null, "Kim"), chosen);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        enterPassword(login, "1234");

        assertEquals("[blank]", choose("Select Group", new String[] { "North", "[blank]" }, 1));
        // After [blank], the next dialog is the supervisor choice with no subgroup step, and it
        // lists only the two null-group profiles.
        assertEquals("Lee", choose("Select Supervisor", new String[] { "Kim", "Lee" }, 1));
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertMainActivityStarted(login, alan, chosen);
    }

    @Test
    public void welderMenuDeletesAndChangesPasswordAndKeepsTheResetBehindTheUnlockCode() throws Exception {
        store("alan", "1234", profile("Acme", "", "", ""));
        store("beth", "5678", profile("Acme", "", "", ""));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        int alan = row(login, "Alan");

        // Change password: the current one, then the new one twice
        login.onContextItemSelected(contextItem(1, alan));
        AlertDialog change = latestDialog();
        ((EditText) change.findViewById(R.id.password)).setText("1234");
        ((EditText) change.findViewById(R.id.localpassword)).setText("4321");
        ((EditText) change.findViewById(R.id.localpasswordconfirm)).setText("4321");
        click(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals(login.getString(R.string.passwordChanged), shadowOf(latestDialog()).getMessage().toString());
        // The new password is read back from storage, not from the object that store returned.
        assertEquals("4321", stored("alan").Password);

        // Password reset: a wrong unlock code is refused and the password stays
        login.onContextItemSelected(contextItem(2, alan));
        AlertDialog unlock = latestDialog();
        assertTrue(shadowOf(unlock).getTitle().toString().startsWith(login.getString(R.string.unlockCode) + ": "));
        ((EditText) shadowOf(unlock).getView()).setText("0");
        click(unlock, AlertDialog.BUTTON_POSITIVE);
        AlertDialog invalid = latestDialog();
        assertEquals(login.getString(R.string.invalidUnlockCode), shadowOf(invalid).getMessage().toString());
        click(invalid, AlertDialog.BUTTON_POSITIVE);
        // The refusal leaves the password set by the change above, 4321.
        assertEquals("4321", stored("alan").Password);

        // Delete, once confirmed
        login.onContextItemSelected(contextItem(0, row(login, "Beth")));
        AlertDialog delete = latestDialog();
        assertEquals(login.getString(R.string.deleteWelderConfirm), shadowOf(delete).getMessage().toString());
        click(delete, AlertDialog.BUTTON_POSITIVE);
        assertNull(stored("beth"));
        assertEquals(1, ((ListView) login.findViewById(R.id.user_list)).getAdapter().getCount());
    }

    /**
     * Saves a welder whose Name is the username with its first letter upper-cased, so 'alan' gives
     * 'Alan'. An empty username would throw. The random Reference lets later checks tell welders
     * apart.
     */
    private static Welder store(String username, String password, WelderProfile... profiles) throws Exception {
        Welder welder = new Welder();
        welder.Username = username;
        welder.Password = password;
        welder.Name = username.substring(0, 1).toUpperCase() + username.substring(1);
        welder.Reference = UUID.randomUUID().toString();
        welder.Profiles = profiles;
        WelderManager.getInstance().SaveWelder(welder);
        return welder;
    }

    /**
     * The tests use both null and empty group and subgroup values. Each profile gets a random
     * Reference, which assertMainActivityStarted compares.
     */
    private static WelderProfile profile(String company, String group, String subGroup, String supervisor) {
        WelderProfile profile = new WelderProfile();
        profile.Company = company;
        profile.Group = group;
        profile.SubGroup = subGroup;
        profile.Supervisor = supervisor;
        profile.Reference = UUID.randomUUID().toString();
        return profile;
    }

    /**
     * Looks the welder up in storage by username and returns null when none matches, as after a
     * delete.
     */
    private static Welder stored(String username) throws Exception {
        for (Welder welder : WelderManager.getInstance().getWelders()) {
            if (welder.Username.equals(username)) return welder;
        }
        return null;
    }

    /** The list row that shows the welder with this name */
    private static int row(Login login, String name) {
        ListView list = login.findViewById(R.id.user_list);
        // Counts up from row 0 until line1 matches. A name that is not listed runs past the end of
        // the adapter and fails the test.
        int row = 0;
        while (!name.equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("line1"))) row++;
        return row;
    }

    /** Taps the row that shows Alan */
    private static void enterPassword(Login login, String password) {
        ListView list = login.findViewById(R.id.user_list);
        // The row is clicked through its shadow, and then the password dialog is filled and its
        // positive button pressed.
        shadowOf(list).performItemClick(row(login, "Alan"));
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Checks the choice dialog showing, picks an item and returns it */
    private static String choose(String title, String[] items, int index) {
        AlertDialog dialog = latestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        CharSequence[] shown = shadowOf(dialog).getItems();
        String[] texts = new String[shown.length];
        for (int i = 0; i < shown.length; i++) texts[i] = shown[i].toString();
        assertArrayEquals(items, texts);
        // Idling after the click lets the next dialog show before the caller asks for it.
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return shown[index].toString();
    }

    private static MenuItem contextItem(int id, final int position) {
        // The item returns list info for the given position, so onContextItemSelected can tell
        // which row was pressed. The view passed is null.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The screens started so far; the permission request is started too */
    private static List<String> startedActivities(Login login) {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Each call consumes the queued intents. Intents without a component, such as the
        // permission request, are left out.
        while ((intent = shadowOf(login).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    private static void assertMainActivityStarted(Login login, Welder welder, WelderProfile profile) {
        // The welder and profile are compared by Reference, which store and profile set to random
        // values.
        assertTrue(startedActivities(login).contains(MainActivity.class.getName()));
        assertEquals(welder.Reference, WelderManager.getInstance().getWelder().Reference);
        assertEquals(profile.Reference, WelderManager.getInstance().getProfile().Reference);
    }

    private static AlertDialog latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting isShowing makes the test fail on a dismissed dialog that is still the latest,
        // rather than using it.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
