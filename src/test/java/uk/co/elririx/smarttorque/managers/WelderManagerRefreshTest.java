/*
 * Checks WelderManager.RefreshWelders against the server rule. One welder is downloaded from the
 * server and another, unknown to the server, is saved locally. After the server's profiles for the
 * first are replaced and a refresh runs, only the first remains, with its local password kept and
 * the new profile taken.
 */
package uk.co.elririx.smarttorque.managers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import uk.co.elririx.stubs.BlueBoxServer;
import uk.co.elririx.stubs.BlueBoxServerRule;

@RunWith(RobolectricTestRunner.class)
public class WelderManagerRefreshTest {
    @Rule
    public final BlueBoxServerRule server = new BlueBoxServerRule();

    @Test
    public void refreshBringsTheServersProfilesAndDeletesAnUnknownWelder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WelderManager manager = WelderManager.getInstance();
        // Downloaded with its server credentials, then given a local password that the refresh
        // must not overwrite.
        WelderManager.Welder alan = manager.DownloadWelder(context, "alan", "alan-pass");
        alan.Password = "local";
        manager.SaveWelder(alan);
        // Never downloaded, so the server has no record of this reference and the refresh should
        // delete the welder.
        WelderManager.Welder gone = new WelderManager.Welder();
        gone.Username = "gone";
        gone.Reference = "0b6c2e8a-1f4d-4a7e-9c3b-5d2e8f1a6c00";
        manager.SaveWelder(gone);

        BlueBoxServer.Profile moved = new BlueBoxServer.Profile();
        moved.Company = "Southway Gas";
        moved.Group = "South";
        moved.Reference = "f3d7b1a9-4e2c-4b8d-a5f1-7c9e3b2d6a31";
        // The server now returns a single profile for the downloaded welder, so after refresh its
        // profiles must be exactly this one.
        server.get().setProfiles(alan.Reference, moved);
        manager.RefreshWelders(context);

        WelderManager.Welder[] welders = manager.getWelders();
        assertEquals(1, welders.length);
        assertEquals("local", welders[0].Password);
        assertEquals(1, welders[0].Profiles.length);
        assertEquals(moved.Reference, welders[0].Profiles[0].Reference);
        assertEquals("South", welders[0].Profiles[0].Group);
    }
}
