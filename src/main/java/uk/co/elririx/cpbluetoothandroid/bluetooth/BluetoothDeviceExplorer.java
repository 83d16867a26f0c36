package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.List;

/**
 * This class can be used to test that the existing bluetooth device can still be found and connected to.
 * <p/>
 * If the services could not be discovered, e.g. because the device has moved out of the bluetooth range, then the
 * {@link ExploredCallback} is not called.
 * <p/>
 */

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothDeviceExplorer extends BluetoothGattCallback {


    @FunctionalInterface
    public interface ExploredCallback {
        void explored(@NonNull List<BluetoothGattService> services);
    }

    @NonNull
    private final BluetoothDevice m_bluetoothDevice;
    @NonNull
    private final Context m_context;
    @Nullable
    private BluetoothGatt m_gatt;
    @Nullable
    private ExploredCallback m_exploredCallback;

    @NonNull
    private final Handler m_ioHandler;

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDeviceExplorer(@NonNull Context context, @NonNull BluetoothDevice bluetoothDevice) {
        this.m_bluetoothDevice = bluetoothDevice;
        // The application context avoids holding on to an Activity for the life of the GATT
        // connection.
        m_context = context.getApplicationContext();

        HandlerThread ioHandlerThread = new HandlerThread("SerialBluetoothDevice.ioThread");
        ioHandlerThread.start();
        m_ioHandler = new Handler(ioHandlerThread.getLooper());
    }

    /**
     * Called only on garbage collection. It disconnects and stops the io thread.
     */
    @Override
    protected void finalize() {
        disconnect();
        m_ioHandler.getLooper().quit();
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void disconnect() {
        // Drops any pending posted work, then disconnects and closes the GATT so its client slot is
        // freed.
        m_ioHandler.removeCallbacksAndMessages(null);
        if (m_gatt != null) {
            //Disconnect from the peripheral if we are currently connected
            m_gatt.disconnect();
            m_gatt.close();
        }
    }

    /**
     * Only the latest callback is kept. Each call releases the previous GATT connection, then opens
     * a new one and replaces m_gatt.
     */
    public void explore(@NonNull ExploredCallback exploredCallback) {
        disconnect();
        this.m_exploredCallback = exploredCallback;

        // From API 23 the LE transport is requested explicitly. autoConnect is false, so a direct
        // connection is attempted once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            m_gatt = m_bluetoothDevice.connectGatt(m_context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            m_gatt = m_bluetoothDevice.connectGatt(m_context, false, this);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // GATT callbacks arrive on a binder thread, so the work is moved onto the io thread.
        m_ioHandler.post(() -> {

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                case BluetoothProfile.STATE_DISCONNECTING:
                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    // The services are listed in onServicesDiscovered once discovery finishes.
                    gatt.discoverServices();
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // If the device disconnects before discovery, the explored callback is never
                    // called.
                    break;
            }
        });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        m_ioHandler.post(() -> {
            // The connection is held only long enough to list services. The list is still read
            // from the gatt object after the disconnect.
            disconnect();

            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Services couldn't be discovered so the callback is not called.
                return;
            }

            if (m_exploredCallback == null) return;
            m_exploredCallback.explored(gatt.getServices());
        });
    }
}
