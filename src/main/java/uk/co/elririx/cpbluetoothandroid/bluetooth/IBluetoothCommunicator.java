package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Connection-level API over a bluetooth device. It connects with optional retry options and writes
 * bytes. Incoming data, errors and reconnection state arrive through the listeners set on it.
 */
public interface IBluetoothCommunicator {
    /**
     * Connection complete callback for connect calls
     * @param error Null means connection successful. Otherwise contains error thrown.
     */
    @FunctionalInterface
    interface ConnectCallback {
        void connectComplete(@Nullable Throwable error);
    }

    /**
     * States passed to ReConnectionStateChangedCallback.
     */
    enum ReConnectionState {
        DISCONNECTED,
        RECONNECTING,
        RECONNECTED
    }

    @FunctionalInterface
    interface ReConnectionStateChangedCallback {
        void reconnectionStateChanged(@NonNull ReConnectionState reConnectionState);
    }

    /**
     * Connects to a bluetooth service with default options
     *
     * @param connectCallback Called when connection is complete or connection cannot be made
     */
    void connect(@NonNull ConnectCallback connectCallback);

    /**
     * Connects to a bluetooth service
     *
     * @param options Connection and retry options
     * @param connectCallback Called when connection is complete or connection cannot be made
     */
    void connect(@Nullable ConnectionOptions options, @NonNull ConnectCallback connectCallback);

    /** Disconnects from the bluetooth peer if connected */
    void disconnect();

    /** @return True if the communicator is active */
    boolean isConnected();

    /**
     * Used to listen to incoming and error events
     *
     * @param bluetoothListener IBluetoothListener implementation
     */
    void setBluetoothListener(@NonNull IBluetoothListener bluetoothListener);

    /**
     * Used to listen to changes in the reconnection state.
     *
     * @param reConnectionStateChangedCallback Called when the reconnection state changes
     */
    void setReConnectionStateListener(@Nullable ReConnectionStateChangedCallback reConnectionStateChangedCallback);

    /**
     * Write bytes to the bluetooth device
     * @param bytes Data to write
     */
    void write(@NonNull byte[] bytes);
}
