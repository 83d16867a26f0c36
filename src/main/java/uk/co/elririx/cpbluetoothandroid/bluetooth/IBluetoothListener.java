package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;

/**
 * Receives raw incoming bytes and errors from a communicator. It is set through
 * IBluetoothCommunicator.setBluetoothListener.
 */
public interface IBluetoothListener {

    /**
     * Used to receive a new byte array from a remote peripheral device
     * @param bytes The bytes received
     */
    void onReceivedBytes(@NonNull byte[] bytes);

    /**
     * Used to listen to any errors from the underlying bluetooth device.
     * If permissions needed in runtime is lost, this will be received here.
     * Note: You will need to create a new communicator with fresh permissions.
     * @param throwable Error
     */
    void onError(@NonNull Throwable throwable);
}
