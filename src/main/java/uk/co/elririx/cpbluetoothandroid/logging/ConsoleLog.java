/*
 * Writes log calls to Android's Log, with tags cut to 23 characters. Verbose output is switched on
 * or off once, at construction. Each error is packed into a single entry: the cause text followed
 * by the stack trace.
 */
package uk.co.elririx.cpbluetoothandroid.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ConsoleLog implements IBluetoothDebugLog{

    private final boolean m_shouldLogVerbose; // Whether verbose messages are logged.
    private static final int MAX_ANDROID_TAG_LENGTH = 23;

    public ConsoleLog(final boolean shouldLogVerbose) {
        m_shouldLogVerbose = shouldLogVerbose;
    }

    @Override
    public boolean willLogVerbose() {
        return m_shouldLogVerbose;
    }

    @Override
    public void verbose(@NonNull String tag, @NonNull String message) {
        // willLogVerbose reports the same flag, so callers can skip building verbose messages that
        // would be dropped here.
        if(m_shouldLogVerbose)
            Log.v(getAndroidLogTag(tag), message);
    }

    @Override
    public void debug(@NonNull String tag, @NonNull String message) {
        Log.d(getAndroidLogTag(tag), message);
    }

    @Override
    public void error(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message) {

        // Log.getStackTraceString gives an empty string for a null throwable, so the Stack section
        // is then blank.
        final String stackTrace = Log.getStackTraceString(throwable);
        String cause = "";

        if(throwable != null)
            cause = cause + "Throwable: " + throwable.getMessage() + "\n";

        if(message != null)
            cause = cause + "Further details: " + message + "\n";

        // Reached only when throwable and message are both null. For a throwable with message "x"
        // and a null message, the entry reads "Cause: Throwable: x", then two blank lines, then
        // "Stack: " and the trace.
        if(cause.isEmpty())
            cause = "No cause (error and message are null)";

        final String error = "Cause: " + cause + "\n\nStack: " + stackTrace;
        Log.e(getAndroidLogTag(tag), error);
    }

    /**
     * Truncates the tag to the maximum Android log tag length.
     */
    private String getAndroidLogTag(String givenTag) {

        // A 30-character tag keeps only its first 23 characters; tags of 23 or fewer pass
        // unchanged.
        if (givenTag.length() > MAX_ANDROID_TAG_LENGTH)
            return givenTag.substring(0, MAX_ANDROID_TAG_LENGTH);
        else
            return givenTag;
    }
}
