/*
 * Routes logging through one process-wide delegate. SetInstance swaps the static target, and every
 * wrapper from GetInstance reads that target on each call, so a logger set later also reaches
 * wrappers made earlier. Swapping the target and forwarding verbose, debug and error all take the
 * same lock.
 */
package uk.co.elririx.cpbluetoothandroid.logging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Forwards log calls to the logger set with SetInstance, or discards them if none is set.
 */
public class BluetoothLogger implements IBluetoothDebugLog {

    /**
     * The logger that all calls are forwarded to.
     */
    @NonNull
    private static IBluetoothDebugLog bluetoothDebugLog = new EmptyLogger();

    /**
     * Serialises replacement of the delegate against the forwarded log calls.
     */
    private static final Object s_lock = new Object();

    /**
     * Passing null restores a discard-everything EmptyLogger, so the delegate is never null.
     */
    public static void SetInstance(@Nullable IBluetoothDebugLog logger) {
        synchronized (s_lock) {
            if (logger != null) {
                bluetoothDebugLog = logger;
            } else {
                bluetoothDebugLog = new EmptyLogger();
            }
        }
    }

    @NonNull
    public static IBluetoothDebugLog GetInstance() {
        // Each call returns a new stateless wrapper that keeps no copy of the delegate.
        return new BluetoothLogger();
    }

    // Hidden constructor.
    private BluetoothLogger() {

    }

    @Override
    public void verbose(@NonNull final String tag, @NonNull final String message) {
        synchronized (s_lock) {
            bluetoothDebugLog.verbose(tag, message);
        }
    }

    @Override
    public boolean willLogVerbose() {
        return bluetoothDebugLog.willLogVerbose();
    }

    @Override
    public void debug(@NonNull final String tag, @NonNull final String message) {
        synchronized (s_lock) {
            bluetoothDebugLog.debug(tag, message);
        }
    }

    @Override
    public void error(@NonNull final String tag, @Nullable final Throwable throwable, @Nullable final String message) {
        synchronized (s_lock) {
            bluetoothDebugLog.error(tag, throwable, message);
        }
    }
}
