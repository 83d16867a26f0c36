package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A single remote peripheral, as produced by the scanner, with its own connect, read, write and
 * reconnect calls. All timeouts are in milliseconds.
 */
public interface IBluetoothDevice {

    @FunctionalInterface
    interface ReadCallback {
        /**
         * Receives raw bytes from the device. The data is declared non-null.
         */
        void readComplete(@NonNull byte[] data);
    }

    @FunctionalInterface
    interface WriteCallback {
        /**
         * A null error means the write succeeded.
         */
        void writeComplete(@Nullable Throwable error);
    }

    /**
     * @return The bluetooth device's name
     */
    @NonNull
    String getName();

    /**
     * @return The bluetooth device's mac address
     */
    @NonNull
    String getAddress();

    /**
     * The device description object used to scan for the device
     * @return The device description
     */
    @NonNull
    DeviceDescription getDeviceDescription();

    /**
     * Connect to the device
     * @param timeout Timeout in milli seconds
     * @param connectCallback Callback when connections is over. Can be used for both successful and error states
     */
    void connect(int timeout, @NonNull IBluetoothCommunicator.ConnectCallback connectCallback);

    /**
     * Sets the callback for data read from the device.
     * @param reader Callback for reading
     */
    void setReader(@NonNull IBluetoothDevice.ReadCallback reader);

    /**
     * Write data to the bluetooth device
     * @param data Data to write
     * @param writeCallback Callback when write is complete. Can be used for both successful and error states
     */
    void write(@NonNull byte[] data, @NonNull IBluetoothDevice.WriteCallback writeCallback);

    /**
     * @return True if connected to the remote bluetooth device
     */
    boolean isConnected();

    /**
     * Disconnects from the remote bluetooth device
     */
    void disconnect();

    /**
     * Reconnect to the device
     * @param timeout Timeout in milli seconds
     */
    void reconnect(int timeout, @NonNull IBluetoothCommunicator.ConnectCallback connectCallback);

    /**
     *  Callback for when an device starts or successfully gets reconnected
     */
    void setConnectionStateChangedListener(@Nullable IBluetoothCommunicator.ReConnectionStateChangedCallback reConnectionStateChangedCallback);
}
