/*
 * Build constants: a debug flag and a default server URL that the smarttorque.server system
 * property can override.
 */
package uk.co.elririx.smarttorque;

public final class Config {
    public final static boolean DEBUG_BUILD = false;

    public final static String DEFAULT_SERVER = System.getProperty("smarttorque.server", "https://www.app-server.example/");

}
