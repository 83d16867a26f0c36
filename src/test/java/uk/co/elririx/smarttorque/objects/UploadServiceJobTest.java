/*
 * Tests the upload path end to end. A zip holding job.json is placed in Common's upload root, and
 * Common.startUploadService must start UploadService. The service, started by hand from that
 * intent, must post the file to the server rule and delete it, leaving the server with the exact
 * bytes.
 */
package uk.co.elririx.smarttorque.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.stubs.BlueBoxServerRule;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceJobTest {
    @Rule
    public final BlueBoxServerRule server = new BlueBoxServerRule();

    @Test
    public void startedServicePostsTheJobZipAndRemovesIt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip in try-with-resources writes its central directory before the bytes are
        // used.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("job.json"));
            zip.write("{\"Reference\":\"job-1\"}".getBytes(StandardCharsets.UTF_8));
        }
        File job = new File(Common.getUploadRoot(), "job-1.zip");
        Files.write(job.toPath(), bytes.toByteArray());

        Application app = RuntimeEnvironment.getApplication();
        Common.startUploadService(app);
        // Robolectric records the start request instead of running the service, so the intent is
        // checked and then used to build and start the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);

        // The upload finishes on another thread. The loop idles the main looper every 20 ms so
        // posted work runs, and fails if the file still exists after 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (job.exists()) {
            assertTrue("job not sent", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        service.destroy();
        // Exactly one file must reach the server, byte for byte the zip written above.
        assertEquals(1, server.get().getJobFiles().size());
        assertArrayEquals(bytes.toByteArray(), server.get().getJobFiles().get(0));
    }
}
