package uk.co.elririx.smarttorque.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import uk.co.elririx.smarttorque.Config;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.stubs.BlueBoxServer;

@RunWith(RobolectricTestRunner.class)
public class BlueBoxUrlProviderTest {
    private BlueBoxServer server;

    @Before
    public void startServer() throws Exception {
        server = BlueBoxServer.start(System.getProperty("smarttorque.server"), new File("stubs/host/welders.json"));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void loginAndImportConnectionsReachTheServer() throws Exception {
        BlueBoxUrlProvider provider = new BlueBoxUrlProvider(Config.DEFAULT_SERVER);

        HttpURLConnection login = provider.openLoginConnection("get_welder", "username=beth&password=beth-pass");
        try (InputStream in = login.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(server.getWelderByUsername("beth").Reference, new Gson().fromJson(answer, WelderManager.Welder.class).Reference);
        }

        byte[] job = "PK job file".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection upload = provider.openImportBlueBoxFileConnection("op-7");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(job);
        }
        assertEquals(200, upload.getResponseCode());
        assertEquals(1, server.getJobFiles().size());
        assertArrayEquals(job, server.getJobFiles().get(0));
    }
}
