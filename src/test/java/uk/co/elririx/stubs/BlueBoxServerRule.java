package uk.co.elririx.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.rules.ExternalResource;

/**
 * Runs the server stand-in around each test, on the port of the app's server setting, with the
 * welders of stubs/host/welders.json.
 */
public class BlueBoxServerRule extends ExternalResource {
    private BlueBoxServer server;

    @Override
    protected void before() throws Throwable {
        server = BlueBoxServer.start(System.getProperty("smarttorque.server"), new File("stubs/host/welders.json"));
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public BlueBoxServer get() {
        return server;
    }
}
