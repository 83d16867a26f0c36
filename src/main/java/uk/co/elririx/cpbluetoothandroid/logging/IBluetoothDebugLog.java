/*
 * Contract shared by the Bluetooth loggers: verbose, debug and error output, plus a check that
 * lets callers skip verbose work.
 */
package uk.co.elririx.cpbluetoothandroid.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IBluetoothDebugLog {
    boolean willLogVerbose();
    void verbose(@NonNull String tag, @NonNull String message);
    void debug(@NonNull String tag, @NonNull String message);
    void error(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message);
}
