package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IBluetoothScanner {
    /**
     * Used for to give the app a reference to the scanner and device as well as a message when a device is found
     */
    @FunctionalInterface
    interface ScanDeviceCallback {
        /**
         * When a scan fails, device is null and error holds the cause. When a device is found,
         * error is null.
         */
        void foundDevice(@Nullable IBluetoothDevice device,
                         @Nullable Throwable error,
                         @NonNull IBluetoothScanner scanner);
    }
    /** Prevents new devices being discovered */
    void stop();
}
