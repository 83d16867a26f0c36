/*
 * Connection factory for login commands and job-file import on the server.
 */
package uk.co.elririx.smarttorque.providers;

import java.net.HttpURLConnection;

public interface IBlueBoxUrlProvider
{
    HttpURLConnection openLoginConnection(String command, String parameters) throws Exception;
    HttpURLConnection openImportBlueBoxFileConnection(String operationRef) throws Exception;
}
