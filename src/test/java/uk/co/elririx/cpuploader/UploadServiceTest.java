/*
 * Runs UploadService against a local HttpServer to check that a file is deleted only when the
 * server answers 200. A delegate supplies the upload address, the folder to scan, the network
 * state and a log. The test starts the service, waits until two log entries appear, and then
 * checks three things: both files were posted, the accepted one is gone, and the refused one
 * remains. tearDown stops the service before the server.
 */
package uk.co.elririx.cpuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private ServiceController<UploadService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop(0);
    }

    @Test
    public void onlyFilesTheServerAcceptedAreRemoved() throws Exception {
        // The server takes accepted.zip and refuses anything else.
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The file name is read back from the query, because the delegate builds each address
            // by appending the file name after "name=".
            String name = exchange.getRequestURI().getQuery().replace("name=", "");
            try (InputStream in = exchange.getRequestBody()) {
                // The whole body is read before replying, so the client finishes sending before it
                // gets a status.
                in.readAllBytes();
            }
            received.add(name);
            // -1 means the response has no body.
            exchange.sendResponseHeaders(name.equals("accepted.zip") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload?name=";

        File uploads = folder.newFolder("Uploads");
        File accepted = new File(uploads, "accepted.zip");
        File refused = new File(uploads, "refused.zip");
        Files.write(accepted.toPath(), new byte[]{1, 2, 3});
        Files.write(refused.toPath(), new byte[]{4, 5, 6});

        List<String> log = new CopyOnWriteArrayList<>();
        UploadService.setDelegate(new UploadService.UploadServiceDelegate() {
            public String getUploadAddress(Context context, File f) { return address + f.getName(); }
            public boolean isNetworkAvailable() { return true; }
            public File getDirectoryToCheck() { return uploads; }
            public void addLogEntry(String text) { log.add(text); }
            public String getChannelId() { return "uploads"; }
            public int getNotifyIcon() { return android.R.drawable.stat_sys_upload; }
        });

        // The service is created and then started with flags 0 and start id 1.
        service = Robolectric.buildService(UploadService.class).create().startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until there is one log entry per file. The loop ends either
        // way, and the assertions report what happened.
        while (log.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(2, received.size());
        assertFalse(accepted.exists());
        assertTrue(refused.exists());
        assertTrue(log.contains("Uploaded accepted.zip"));
    }
}
