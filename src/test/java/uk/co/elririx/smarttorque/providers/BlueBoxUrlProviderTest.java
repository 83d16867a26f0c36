/*
 * Checks that the connections BlueBoxUrlProvider opens for the default server reach the server
 * rule. A login call must return a welder whose reference matches the server's record. An import
 * connection must upload a job body that the server stores unchanged.
 */
package uk.co.elririx.smarttorque.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import uk.co.elririx.smarttorque.Config;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.stubs.BlueBoxServerRule;

@RunWith(RobolectricTestRunner.class)
public class BlueBoxUrlProviderTest {
    @Rule
    public final BlueBoxServerRule server = new BlueBoxServerRule();

    @Test
    public void loginAndImportConnectionsReachTheServer() throws Exception {
        BlueBoxUrlProvider provider = new BlueBoxUrlProvider(Config.DEFAULT_SERVER);

        // The second argument is a form-encoded body. The reply is parsed with Gson as a Welder so
        // that its reference can be compared.
        HttpURLConnection login = provider.openLoginConnection("get_welder", "username=beth&password=beth-pass");
        try (InputStream in = login.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(server.get().getWelderByUsername("beth").Reference, new Gson().fromJson(answer, WelderManager.Welder.class).Reference);
        }

        byte[] job = "PK job file".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection upload = provider.openImportBlueBoxFileConnection("op-7");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(job);
        }
        // Reading the response code completes the request once the body stream is closed. The
        // server must then hold exactly the bytes written.
        assertEquals(200, upload.getResponseCode());
        assertEquals(1, server.get().getJobFiles().size());
        assertArrayEquals(job, server.get().getJobFiles().get(0));
    }
}
