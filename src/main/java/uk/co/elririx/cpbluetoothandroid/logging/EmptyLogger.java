/*
 * Null-object logger that drops every message and reports verbose as off. BluetoothLogger uses it
 * before any logger is set and after SetInstance(null).
 */
package uk.co.elririx.cpbluetoothandroid.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EmptyLogger implements IBluetoothDebugLog {

    @Override
    public boolean willLogVerbose() {
        return false;
    }

    @Override
    public void verbose(@NonNull String tag, @NonNull String message) {

    }

    @Override
    public void debug(@NonNull String tag, @NonNull String message) {

    }

    @Override
    public void error(@NonNull String tag, @Nullable Throwable throwable, @Nullable String message) {

    }
}
