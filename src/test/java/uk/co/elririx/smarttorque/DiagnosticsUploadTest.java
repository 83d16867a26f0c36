package uk.co.elririx.smarttorque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.stubs.BlueBoxServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsUploadTest {
    private BlueBoxServer server;

    @Before
    public void startServer() throws Exception {
        server = BlueBoxServer.start(System.getProperty("smarttorque.server"), new File("stubs/host/welders.json"));
    }

    @After
    public void stopServer() throws Exception {
        WelderManager.getInstance().logout();
        server.stop();
    }

    @Test
    public void finishUploadsTheLogUnderItsFileName() throws Exception {
        WelderManager.Welder welder = new WelderManager.Welder();
        welder.Name = "Alan Fitter";
        welder.Username = "alan";
        welder.Reference = "3f1c2a9e-5b7d-4c1e-9a2f-0d6b8e4c1a01";
        WelderManager.getInstance().setWelder(welder);
        Diagnostics screen = Robolectric.buildActivity(Diagnostics.class).setup().get();

        screen.onFinish(null);

        long end = System.currentTimeMillis() + 20000;
        while (!"Upload completed OK".equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no upload", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(screen.uploadFilename.startsWith("smarttorque-alan-"));
        String log = server.getLog(screen.uploadFilename);
        assertTrue(log.contains("User: Alan Fitter"));
        assertEquals(String.join("\r\n", screen.logElements), log);
    }
}
