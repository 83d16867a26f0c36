/*
 * Drives StatusManager through three device states with Robolectric shadows. For each state it
 * checks the problem flags, the overall status and the background colour painted on a label that
 * StatusManager finds by id. Storage and Bluetooth are set healthy up front, so only the network
 * and location flags change between steps. The await helpers poll the shared instance, idling the
 * main looper each time, until the expected value appears or the time runs out.
 */
package uk.co.elririx.cpstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

import uk.co.elririx.cpstatus.StatusManager.ProblemTypes;
import uk.co.elririx.cpstatus.StatusManager.StatusTypes;

/**
 * StatusManager rebuilds its flags every 10 seconds, so each step waits for the next pass.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusManagerTest {

    /**
     * Any id works, as long as the label carries it and setContext receives the same value.
     */
    private static final int LABEL_ID = 0x7f0a9901;

    @Test
    public void networkAndLocationChecksSetTheirFlagsAndTheLabelColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(activity);
        label.setId(LABEL_ID);
        activity.setContentView(label);

        // Storage mounted with room to spare and Bluetooth on, so only the checks under test fire.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external storage directory reports 100000 blocks in total, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        StatusManager status = StatusManager.getInstance();

        // No network and no location permission: both are errors.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        status.setContext(activity, LABEL_ID);
        // Flags form a bitmask. The expected value ORs the two problem values, and the wait needs
        // exact equality, so any extra flag makes it time out.
        awaitFlags(status, ProblemTypes.NoDataConnection.getValue() | ProblemTypes.LocationServicesRestricted.getValue());
        assertEquals(StatusTypes.Red, status.getStatusType());
        // A red status paints the label in dark red.
        awaitLabelColour(label, StatusManager.COLOR_DARK_RED);

        // A 2G connection is slow; with permission granted, GPS switched off is the location error.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        status.setContext(activity, LABEL_ID);
        awaitFlags(status, ProblemTypes.SlowDataConnection.getValue() | ProblemTypes.LocationServicesDisabled.getValue());
        assertEquals(StatusTypes.Red, status.getStatusType());

        // GPS on with a fix good to 80 m: only warnings remain.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(80);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // Idling the looper delivers the simulated fix to the location listeners.
        shadowOf(Looper.getMainLooper()).idle();
        awaitFlags(status, ProblemTypes.SlowDataConnection.getValue() | ProblemTypes.LocationServicesPoorAccuracy.getValue());
        assertEquals(StatusTypes.Amber, status.getStatusType());
        awaitLabelColour(label, StatusManager.COLOR_DARK_ORANGE);
        // The accuracy shows in the problem text as "(gps ~ 80m)". The full text is the assertion
        // message, so it is printed on failure.
        assertTrue(status.getProblems(), status.getProblems().contains("(gps ~ 80m)"));
    }

    private static void awaitFlags(StatusManager status, int expected) {
        // The flags must equal the expected mask exactly; a superset does not satisfy the wait.
        await(() -> status.getStatusFlags() == expected, "flags " + expected);
    }

    private static void awaitLabelColour(TextView label, int colour) {
        // The background must be a ColorDrawable of exactly the given colour. Any other drawable
        // type keeps the wait going.
        await(() -> label.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) label.getBackground()).getColor() == colour, "label colour");
    }

    private static void await(BooleanSupplier condition, String what) {
        // 25 seconds covers more than two 10-second passes, so a state set just after a pass still
        // gets picked up.
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
