/*
 * Scans for Bluetooth LE peripherals that match a DeviceDescription and passes each match to a
 * ScanDeviceCallback as a wrapped IBluetoothDevice. Errors go to the same callback with a null
 * device. start() first stops any running scan and clears the found-address list. It then uses the
 * ScanCallback-based LE scanner on Lollipop and later, or startLeScan with the service UUID on
 * older versions. On the newer path every result is posted to a private handler thread, where
 * checkScanResult drops repeat addresses and accepts a device whose address is the target MAC or
 * that advertises the target service id. stop() empties that thread's queue and unregisters
 * whichever callback is held. explore() is a debugging path that forwards raw results and only
 * runs when canExplore is true.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

public class BluetoothScanner implements IBluetoothScanner {

    /// GLOBALS ///

    private static final String LOG_TAG = "BluetoothScanner";

    private final Context m_context;
    private final DeviceDescription m_deviceDescription;
    private final BluetoothAdapter m_bluetoothAdapter;
    /**
     * Set by scan() or _explore() on Lollipop and later, and set back to null by stop(). While it
     * is non-null, a scan on the newer API is registered with this callback.
     */
    @Nullable private ScanCallback m_scanCallback;
    /**
     * Set by legacyScan() below Lollipop and cleared by stop().
     */
    @Nullable private BluetoothAdapter.LeScanCallback m_leScanCallback;
    /**
     * Bound to a HandlerThread created by the constructor. The found-list clear and every result
     * check run here one at a time, in the order they were posted.
     */
    @NonNull private final Handler m_scanHandler;
    /**
     * Addresses already handled since the last start(), compared ignoring case. Only tasks on
     * m_scanHandler touch it; start() clears it through that thread.
     */
    @NonNull private final List<String> m_alreadyFoundAddresses = new ArrayList<>();
    /**
     * explore() throws a RuntimeException unless this is set to true first.
     */
    public boolean canExplore = false;




    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothScanner(@NonNull Context context, @NonNull DeviceDescription deviceDescription) throws NoBluetoothService {
        // A missing Bluetooth system service fails construction with NoBluetoothService, before
        // any field or thread is set up.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if ( bluetoothManager == null ) {
            throw new NoBluetoothService();
        }
        m_context = context;
        m_deviceDescription = deviceDescription;
        m_bluetoothAdapter = bluetoothManager.getAdapter();

        // Each scanner instance starts its own HandlerThread.
        HandlerThread scanHandlerThread = new HandlerThread("BluetoothScanner.scanHandler");
        scanHandlerThread.start();
        m_scanHandler = new Handler(scanHandlerThread.getLooper());
    }

    // Use for debugging only //


    @FunctionalInterface
    public interface ScanResultListener {
        void onScanResult(ScanResult sr, IBluetoothScanner scanner);
    }

    /** Use to view peripherals broadcasting to the device prior to pairing */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void explore(@NonNull ScanResultListener sri) throws BluetoothNotEnabledException {
        // The canExplore check comes before the adapter check, so a disabled flag is reported even
        // when Bluetooth is off.
        if (!canExplore) throw new RuntimeException("Do not use .explore in production. Set 'canExplore' to true to allow this method.");
        if(!m_bluetoothAdapter.isEnabled()) throw new BluetoothNotEnabledException();
        // Any scan already registered is stopped before a new callback replaces it. On older
        // versions this still happens before the exception below.
        stop();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            _explore(sri);
        }
        else {
            throw new RuntimeException("Must be using an android version above Lollipop to explore");
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void _explore(@NonNull ScanResultListener sri) {
        // No filters or settings are passed to startScan, so every advertisement the platform
        // reports reaches the listener, with no de-duplication.
        m_scanCallback = new ScanCallback(){
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results for a lost match are dropped. All other results are forwarded
                // without filtering.
                if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    sri.onScanResult(result, BluetoothScanner.this);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results have no callback type, so each one is forwarded.
                for (ScanResult result : results) {
                    sri.onScanResult(result, BluetoothScanner.this);
                }
            }

            // Failures are ignored here, and m_scanCallback stays set until the next stop().
            @Override
            public void onScanFailed(int errorCode) {
            }
        };
        // explore() has just checked that the adapter is enabled, which is why the LE scanner is
        // not tested for null here.
        m_bluetoothAdapter.getBluetoothLeScanner().startScan(m_scanCallback);
    }

    /**
     * Begins to listen for remote bluetooth peripherals advertising the target service id
     * @param foundDeviceCallback Method called whenever a new device matching the service id is discovered
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void start(@NonNull ScanDeviceCallback foundDeviceCallback) {
        // A scan still running is stopped first, so its callback is not left registered. Each start
        // begins with an empty found list, so devices reported by an earlier scan are reported
        // again.
        stop();
        // The clear is posted, not run directly, because the list belongs to the handler thread.
        // stop() has already emptied the queue, so the clear runs before any check posted by the
        // new scan.
        m_scanHandler.post(m_alreadyFoundAddresses::clear);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            scan(foundDeviceCallback);
        }
        else {
            legacyScan(foundDeviceCallback);
        }
    }

    /** Prevents new devices being discovered */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop() {
        // Passing null removes every queued task, so checks from the old scan that have not yet
        // run never reach its callback.
        m_scanHandler.removeCallbacksAndMessages(null);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // When no scan is registered this returns at once, so calling stop() again does
            // nothing.
            if ( m_scanCallback == null ) {
                return;
            }
            final BluetoothLeScanner bluetoothScanner = m_bluetoothAdapter.getBluetoothLeScanner();
            // The LE scanner is null while the adapter is off. The callback is dropped anyway, so
            // the next start registers a fresh one.
            if (bluetoothScanner != null) {
                bluetoothScanner.stopScan(m_scanCallback);
            }
            m_scanCallback = null;
        }
        else {
            if ( m_leScanCallback == null ) {
                return;
            }
            m_bluetoothAdapter.stopLeScan(m_leScanCallback);
            m_leScanCallback = null;
        }
    }

    /// LEGACY ///

    /** Scan for the service uuid */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void legacyScan(@NonNull ScanDeviceCallback foundDeviceCallback) {
        // The legacy path filters natively on the single service UUID. It has no MAC-address match
        // and no de-duplication, so the device is reported with a new wrapper each time the
        // platform calls back. rssi and scanRecord are ignored.
        UUID[] uuids = new UUID[] {
                m_deviceDescription.getServiceIdParcel().getUuid()
        };
        m_leScanCallback = (device, rssi, scanRecord) -> {
            foundDeviceCallback.foundDevice(wrapDevice(device), null, BluetoothScanner.this);
        };
        m_bluetoothAdapter.startLeScan(uuids, m_leScanCallback);
    }
    /**
     * Turns a ScanCallback failure code into a readable message. For example, an unlisted code 42
     * gives "Unknown error with internal error code: 42".
     */
    class NativeLeScanFailedException extends Exception {

        @NonNull
        private final String m_message;

        NativeLeScanFailedException(int errorCode) {
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    m_message = "Scan already started";
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    m_message = "App could not be registered";
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    m_message = "Internal error";
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    m_message = "Bluetooth not supported";
                    break;
                default:
                    m_message = "Unknown error with internal error code: " + String.valueOf(errorCode);
                    break;
            }
        }

        /**
         * The Exception superclass gets no message, so this override is the only source of the
         * text.
         */
        public String getMessage() {
            return m_message;
        }
    }

    /// CONTEMPORARY ///

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void scan(@NonNull ScanDeviceCallback scanDeviceCallback) {
        m_scanCallback = new ScanCallback(){
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Same exclusion of a lost match as in _explore.
                if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                    checkScanResult(result, scanDeviceCallback);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    checkScanResult(result, scanDeviceCallback);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Stopping first clears m_scanCallback and any queued checks before the app is told
                // of the failure. The failure arrives with a null device.
                stop();
                scanDeviceCallback.foundDevice(null,
                        new NativeLeScanFailedException(errorCode),
                        BluetoothScanner.this);
            }
        };


        // If native filters are disabled the list stays empty, so the platform applies no filter
        // and every result goes through checkScanResult.
        List<ScanFilter> filtersList = new ArrayList();
        if (m_deviceDescription.shouldUseNativeFilters()) {
            // Two filters are built: one on the service UUID and one on the device address. The
            // platform reports a result that matches any filter in the list.
            ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
            filterBuilder.setServiceUuid(m_deviceDescription.getServiceIdParcel());
            filtersList.add(filterBuilder.build());

            // The same builder is reused, so its UUID is cleared to keep the second filter to an
            // address-only match.
            filterBuilder.setServiceUuid(null);
            // setDeviceAddress rejects an address that is not in valid Bluetooth format with
            // IllegalArgumentException. The error is only logged and the filter is still added.
            try {
                filterBuilder.setDeviceAddress(m_deviceDescription.getMacAddress());
            } catch (IllegalArgumentException e) {
                BluetoothLogger.GetInstance().error(LOG_TAG, null, "Incorrect mac address format when creating scan filter: " + m_deviceDescription.getMacAddress());
            }

            filtersList.add(filterBuilder.build());
        }

        // Default scan settings are used.
        ScanSettings scanSettings = new ScanSettings.Builder().build();

        // The LE scanner is null while the adapter is switched off; the caller is told as for a
        // failed scan.
        final BluetoothLeScanner bluetoothScanner = m_bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothScanner == null) {
            scanDeviceCallback.foundDevice(null, new BluetoothNotEnabledException(), BluetoothScanner.this);
            return;
        }
        bluetoothScanner.startScan(filtersList, scanSettings, m_scanCallback);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkScanResult(@NonNull ScanResult result, @NonNull ScanDeviceCallback scanDeviceCallback) {
        // Posting to m_scanHandler runs checks one at a time on one thread, which is why
        // m_alreadyFoundAddresses needs no locking.
        m_scanHandler.post(() -> {
            ScanRecord scanRecord = result.getScanRecord();
            // A result without a scan record is dropped before its address is recorded, so a later
            // result from that device is still checked.
            if ( scanRecord == null ) {
                return;
            }
            final String macAddress = result.getDevice().getAddress();
            // The address is recorded on its first checked result, whether or not it then matches.
            // Later results from that address in the same scan are all dropped.
            if (alreadyProcessedScanResult(macAddress) ) {
                return;
            }
            // A MAC-address match is reported even if the service id is not advertised, and it
            // skips the debug log below.
            if ( isTargetDeviceMacAddress(macAddress) ) {
                scanDeviceCallback.foundDevice(wrapDevice(result.getDevice()), null, BluetoothScanner.this);
                return;
            }
            if (!containsTargetServiceId(scanRecord)) {
                return;
            }
            BluetoothLogger.GetInstance().debug(LOG_TAG, "Found device " + result.getDevice().getAddress());
            scanDeviceCallback.foundDevice(wrapDevice(result.getDevice()), null, BluetoothScanner.this);
        });
    }

    /** Private wrapper for BluetoothDevice with the target service id */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private IBluetoothDevice wrapDevice(BluetoothDevice device) {
        // A new wrapper is made for each report and carries the scanner's description and context.
        return new SerialBluetoothDevice(device, m_deviceDescription, m_context);
    }

    // HELPERS //

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean alreadyProcessedScanResult(String macAddress) {
        // Linear, case-insensitive search. "aa:bb:cc:dd:ee:ff" and "AA:BB:CC:DD:EE:FF" count as
        // the same device. A miss also adds the address, so this call changes state.
        for (String foundMacAddress : m_alreadyFoundAddresses) {
            if (macAddress.equalsIgnoreCase(foundMacAddress)) {
                return true;
            }
        }
        m_alreadyFoundAddresses.add(macAddress);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isTargetDeviceMacAddress(String macAddress) {
        // When the description has no MAC address, String.equalsIgnoreCase(null) returns false,
        // and only the service-id check can accept the device.
        return macAddress.equalsIgnoreCase(m_deviceDescription.getMacAddress());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean containsTargetServiceId(ScanRecord scanRecord) {
        // ParcelUuid equality compares UUID values, so the fresh instance from getServiceIdParcel
        // still matches.
        ParcelUuid targetServiceId = m_deviceDescription.getServiceIdParcel();

        List<ParcelUuid> uuids = scanRecord.getServiceUuids();

        // A record that advertises no service UUIDs can never match the target service.
        if (uuids == null || uuids.isEmpty()) {
            return false;
        }

        for (ParcelUuid uuid : scanRecord.getServiceUuids()) {
            if (uuid.equals(targetServiceId)) {
                return true;
            }
        }

        return false;
    }

    /*** EXCEPTIONS ***/

    public class BluetoothNotEnabledException extends Exception {
        /**
         * This is an inner, non-static class, so it can only be created with an enclosing scanner,
         * as scan() does.
         */
        public String getMessage() {
            return "Bluetooth is not turned on";
        };
    }

    public class NoBluetoothService extends Exception {
        public String getMessage() {
            return "Could not create Bluetooth service";
        };
    }

}
