/*
 * Builds request URLs for a server's handler endpoints and opens POST connections to them. Each
 * public method formats an operation query and appends tracking parameters through
 * applyTrackingDetails. It then passes the relative path to createConnection, which joins it to
 * the constructor's server base and configures the connection. HTTPS URLs get a TLSSocketFactory,
 * while plain HTTP does not. Connections come back unconnected.
 */
package uk.co.elririx.smarttorque.providers;

import android.content.Context;

import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import uk.co.elririx.cphelpers.objects.Version;
import uk.co.elririx.smarttorque.base.BaseApplication;
import uk.co.elririx.smarttorque.helpers.TLSSocketFactory;
import uk.co.elririx.smarttorque.objects.Common;

public class BlueBoxUrlProvider implements IBlueBoxUrlProvider
{
    /**
     * Base address; each path is appended after a single slash.
     */
    private String m_server = "";

    public BlueBoxUrlProvider(String server)
    {
        m_server = server;
    }

    @Override
    public HttpURLConnection openLoginConnection(String command, String parameters) throws Exception
    {
        // parameters is inserted verbatim, so it must already be a query fragment of
        // ampersand-joined pairs.
        String url = String.format("WelderHandler.axd?operation=%s&%s", command, parameters);
        url = applyTrackingDetails(url, "");
        // Login uses a 5000 ms connect timeout.
        return createPostConnection(url, 5000);
    }

    @Override
    public HttpURLConnection openImportBlueBoxFileConnection(String operationRef) throws Exception
    {
        String url = "JointManagerAjaxHandler.axd?operation=import_job_file";
        url = applyTrackingDetails(url, "");

        // operationref is added only for a non-empty reference, after the tracking parameters.
        if (operationRef != null && operationRef.length() > 0)
        {
            url += String.format("&operationref=%s", operationRef);
        }

        return createPostConnection(url);
    }

    private HttpURLConnection createPostConnection(String path) throws Exception
    {
        // Zero means no connect timeout for HttpURLConnection.
        return createPostConnection(path, 0);
    }

    private HttpURLConnection createPostConnection(String path, int timeout) throws Exception
    {
        return createConnection(path, timeout, "POST");
    }

    private HttpURLConnection createConnection(String path, int timeout, String method) throws Exception
    {
        URL url = new URL(m_server + "/" + path);

        HttpURLConnection conn;

        // Check protocol
        if (url.getProtocol().equals("https"))
        {
            HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
            httpsConn.setSSLSocketFactory(new TLSSocketFactory());

            conn = httpsConn;
        }
        else
        {
            conn = (HttpURLConnection) url.openConnection();
        }

        // Timeout in milliseconds
        conn.setConnectTimeout(timeout);

        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Caching is off so each request reaches the server.
        conn.setUseCaches(false);
        conn.setRequestMethod(method);

        return conn;
    }

    /**
     * Yields an empty string, not null, when no application context exists.
     */
    @Nullable
    private String getInstallId()
    {
        Context context = BaseApplication.getContext();
        if (context == null)
        {
            return "";
        }

        return Common.getInstallID(context);
    }

    private Version getAppVersion()
    {
        Context context = BaseApplication.getContext();
        if (context == null)
        {
            return new Version();
        }

        return Common.getVersion(context);
    }

    /**
     * Order is installid (if non-empty), app, format, platform, welder (if non-empty), version,
     * timezoneoffset; both callers pass an empty welder code, so welder is never added here.
     */
    private String applyTrackingDetails(String url, String welderCode)
    {
        String value;
        String installId = getInstallId();
        if (installId != null && installId.length() > 0)
        {
            value = String.format("&installid=%s", installId);
            url += value;
        }

        value = String.format("&app=%s", "BlueBoxRadius");
        url += value;

        value = String.format("&format=%s", "Json");
        url += value;

        value = String.format("&platform=%s", "Android");
        url += value;

        if (welderCode != null && welderCode.length() > 0)
        {
            value = String.format("&welder=%s", welderCode);
            url += value;
        }

        Version appVersion = getAppVersion();
        value = String.format("&version=%s", appVersion);
        url += value;

        try
        {
            TimeZone timeZone = TimeZone.getDefault();
            Calendar currentDate = GregorianCalendar.getInstance(timeZone);
            // Offset in milliseconds at the current instant, with daylight saving included; one
            // hour ahead of UTC gives 3600000.
            int timeZoneOffset = timeZone.getOffset(currentDate.getTimeInMillis());
            value = String.format("&timezoneoffset=%d", timeZoneOffset);
            url += value;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return url;
    }
}
