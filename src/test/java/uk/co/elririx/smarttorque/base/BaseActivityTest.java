/*
 * Builds MainActivity and checks the vibrate and speech items of its options menu. Both start
 * ticked, and notifyUser and saySomething reach the shadow vibrator and speech engine. Toggling
 * the items unticks them, stores both settings as off in Common and silences later feedback. A
 * reopened menu must reflect the stored settings.
 */
package uk.co.elririx.smarttorque.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

import uk.co.elririx.smarttorque.MainActivity;
import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.objects.Common;

/**
 * The vibrate and speech settings from the menu every screen gets, and the feedback that follows
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void vibrateAndSpeechMenuTogglesTurnTheFeedbackOff() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone must have asked for the camera permission among those requested.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // The text-to-speech check passes, which sets up the speech engine
        screen.onActivityResult(screen.requestTTSRequestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ShadowVibrator vibrator = shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE));

        // RoboMenu lets onCreateOptionsMenu fill real menu items without an action bar.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem vibrateItem = menu.findItem(R.id.action_vibrate);
        MenuItem speechItem = menu.findItem(R.id.action_speech);
        assertTrue(vibrateItem.isChecked());
        assertTrue(speechItem.isChecked());

        screen.notifyUser(Common.VIBRATE_PATTERN_SUCCESS);
        screen.saySomething("Bolt 1 torqued correctly");
        assertArrayEquals(Common.VIBRATE_PATTERN_SUCCESS, vibrator.getPattern());
        assertEquals("Bolt 1 torqued correctly", speech.getLastSpokenText());

        // Each selection flips its item, so both end unticked and both settings are saved as off.
        screen.onOptionsItemSelected(vibrateItem);
        screen.onOptionsItemSelected(speechItem);
        assertFalse(vibrateItem.isChecked());
        assertFalse(speechItem.isChecked());
        assertFalse(Common.getVibrateEnabled(screen));
        assertFalse(Common.getSpeechEnabled(screen));

        // Clearing the last spoken text makes the null check meaningful. The vibrator keeps the
        // success pattern because the fail pattern never ran.
        speech.clearLastSpokenText();
        screen.notifyUser(Common.VIBRATE_PATTERN_FAIL);
        screen.saySomething("Caution, bolt 2 has over-torqued");
        assertArrayEquals(Common.VIBRATE_PATTERN_SUCCESS, vibrator.getPattern());
        assertNull(speech.getLastSpokenText());

        // Turned back on, the menu shows them ticked again
        screen.onOptionsItemSelected(vibrateItem);
        RoboMenu reopened = new RoboMenu(screen);
        screen.onCreateOptionsMenu(reopened);
        // Only vibrate was turned back on, so a fresh menu reads the stored settings: vibrate
        // ticked, speech still off.
        assertTrue(reopened.findItem(R.id.action_vibrate).isChecked());
        assertFalse(reopened.findItem(R.id.action_speech).isChecked());
    }
}
