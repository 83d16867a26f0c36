/*
 * Wraps one Bluetooth LE device as a byte link: connect opens a GATT client with this object as
 * its callback, then on connection finds the service named by the DeviceDescription (from the
 * gatt's cache or by discovery), picks its write and read characteristics, turns on indications or
 * notifications and reports through the ConnectCallback or a timeout. Most callback work is posted
 * to a private io thread, so state changes, setup, writes and read flushes run one at a time in
 * posting order. Setup and writes block that thread on m_writeAcknowledged until the peer
 * acknowledges, the link drops, or connect or disconnect releases it. Incoming data is either
 * buffered from notifications and flushed 50 ms after the last chunk, or fetched by a
 * self-repeating polling read.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

/**
 * Marked for API 18 and up, the level at which the GATT client calls used here exist; connect
 * still checks for API 23 before using the transport overload.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
class SerialBluetoothDevice extends BluetoothGattCallback implements IBluetoothDevice {

    /**
     * Written on the io thread and by disconnect, and starts as disconnected.
     */
    private int lastKnownConnectionState;

    /**
     * Each instance starts two HandlerThreads that keep running until finalize quits their
     * loopers. Keeping the application context rather than the given one stops this object from
     * holding a shorter-lived context alive.
     */
    public SerialBluetoothDevice(@NonNull final BluetoothDevice bluetoothDevice,
                                 @NonNull final DeviceDescription deviceDescription,
                                 @NonNull final Context context) {
        lastKnownConnectionState = BluetoothGatt.STATE_DISCONNECTED;

        m_bluetoothDevice = bluetoothDevice;
        m_deviceDescription = deviceDescription;
        m_context = context.getApplicationContext();

        // Runs connection-state handling, service setup, writes and read flushes in the order they
        // are posted.
        HandlerThread ioThread = new HandlerThread("SerialBluetoothDevice.ioThread");
        ioThread.start();
        m_ioHandler = new Handler(ioThread.getLooper());

        // Kept apart from the io thread so the connect timeout still fires while the io thread is
        // blocked waiting for an acknowledgement during setup.
        HandlerThread timeoutThread = new HandlerThread("SerialBluetoothDevice.timeoutThread");
        timeoutThread.start();
        m_timeoutHandler = new Handler(timeoutThread.getLooper());

        m_readRunnable = null;

        logVerbose("SerialBluetoothDevice created");
    }

    /**
     * Runs on the thread the stack delivers callbacks on; read only appends bytes and reschedules
     * the flush on the io thread.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logVerbose("Characteristic changed");
        read(characteristic);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

        // A write still waiting for its acknowledgement is let go when the link drops.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            m_writeAcknowledged.release();
        }

        // Releasing the semaphore before posting matters: an io thread blocked in a write could
        // not otherwise reach this task queued behind it.
        m_ioHandler.post(() -> {
            lastKnownConnectionState = newState;
            logVerbose("Connection state changed " + String.valueOf(newState));

            switch (newState) {
                case BluetoothGatt.STATE_CONNECTED: {
                    // After reconnect the characteristics found earlier are kept, so a waiting
                    // callback is told of success at once with no rediscovery.
                    if (m_writeCharacteristic != null && m_connectedCallback != null) {
                        m_connectedCallback.connectComplete(null);
                    } else {
                        // The service may already be in the gatt's cache from an earlier
                        // discovery; only when it is missing does discovery start, ending in
                        // onServicesDiscovered.
                        BluetoothGattService service = getServiceFromGatt(gatt);
                        if (service != null) {
                            serviceDiscovered(service);
                        }else {
                            gatt.discoverServices();
                        }
                    }
                    break;
                }
                case BluetoothGatt.STATE_DISCONNECTED:
                case BluetoothGatt.STATE_DISCONNECTING:
                    // Both states reach the listener as DISCONNECTED; the connect callback hears
                    // nothing from this branch.
                    notifyConnectionStateChange(IBluetoothCommunicator.ReConnectionState.DISCONNECTED);
                    break;
            }
        });
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        logVerbose("onServicesDiscovered called");
        m_ioHandler.post(() -> {

            // A failed discovery goes to the connect callback through notifyConnectionError, which
            // also removes the pending timeout.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyConnectionError(new ServiceDiscoveryException(m_deviceDescription));
                return;
            }
            BluetoothGattService service = getServiceFromGatt(gatt);
            if (service == null) {
                notifyConnectionError(new ServiceNotFoundException(gatt.getServices(),
                        m_deviceDescription));
            } else {
                serviceDiscovered(service);
            }
        });
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Released whatever the status, since writeComplete(null) was already sent when the stack
        // accepted the write.
        m_writeAcknowledged.release();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed read is only logged; a polling reader keeps its own schedule and simply finds
        // no new value.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logError(new RuntimeException("Characteristic read received error status " + String.valueOf(status)));
            return;
        }
        logVerbose("Characteristic read");
        read(characteristic);
    }

    @Override
    protected void finalize() {
        // disconnect runs first so queued io tasks and the timeout are removed and a blocked write
        // is freed before both loopers are quit.
        disconnect();
        m_ioHandler.getLooper().quit();
        m_timeoutHandler.getLooper().quit();
    }

    @Override
    public boolean isConnected() {
        // lastKnownConnectionState is set inside io-thread tasks, so a caller sees only state
        // changes already applied there, not ones still queued.
        if (m_gatt == null) {
            return false;
        }
        return lastKnownConnectionState == BluetoothGatt.STATE_CONNECTED;
    }

    @Override
    public void setReader(@NonNull ReadCallback readCallback) {
        // The reader runnable is created during setup, possibly before any reader is set; this
        // hands the reader to it when it exists, otherwise setup picks up m_reader later.
        m_reader = readCallback;
        if (m_readRunnable != null) {
            m_readRunnable.setReadCallback(readCallback);
        }
    }

    @Override
    @NonNull
    public String getName() {
        // A null device name is returned as an empty string so the @NonNull contract holds.
        return m_bluetoothDevice.getName() == null ? "" : m_bluetoothDevice.getName();
    }

    @Override
    @NonNull
    public String getAddress() {
        return m_bluetoothDevice.getAddress();
    }

    @Override
    public void connect(final int timeoutMilliseconds,
                        @NonNull final IBluetoothCommunicator.ConnectCallback connectCallback) {
        logVerbose("Connect called");
        // Clearing both characteristics makes the next STATE_CONNECTED go through service lookup
        // and full setup instead of reporting success at once.
        m_writeCharacteristic = null;
        m_readCharacteristic = null;
        m_connectedCallback = connectCallback;
        // A gatt left by an earlier attempt is closed, so its client slot is freed, and a write
        // still waiting on it is let go.
        if (m_gatt != null) {
            m_gatt.close();
            m_writeAcknowledged.release();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // From API 23 the transport argument is public; TRANSPORT_LE asks for an LE link on
            // dual-mode devices, and autoConnect false makes a direct connection attempt.
            m_gatt = m_bluetoothDevice.connectGatt(m_context, false, this, BluetoothDevice.TRANSPORT_LE);
        }else{
            try {
                // Look up the transport-aware overload at runtime; fall back to the plain one if absent
                Method connectGatt = m_bluetoothDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                m_gatt = (BluetoothGatt) connectGatt.invoke(m_bluetoothDevice, m_context, false, this, BluetoothDevice.TRANSPORT_LE);
            } catch (Exception e) {
                // Any failure of the lookup or the invoke, not just a missing method, falls back
                // to the overload without a transport.
                m_gatt = m_bluetoothDevice.connectGatt(m_context, false, this);
            }
        }

        // The timeout is armed on every connect. Success, an error or disconnect removes it, so the
        // callback hears no timeout after any of them.
        m_timeoutHandler.postDelayed(() -> {
            // The timeout reports to the callback captured by this call and leaves the gatt open;
            // a later connect or disconnect closes it.
            connectCallback.connectComplete(new ConnectionTimeoutException(m_deviceDescription));
        }, timeoutMilliseconds);
    }

    @Override
    public void reconnect(final int timeoutMilliseconds,
                          @NonNull final IBluetoothCommunicator.ConnectCallback connectCallback) {
        // Reuse needs both a gatt and finished setup, shown by a non-null write characteristic. No
        // timeout is armed on this path; success arrives through the STATE_CONNECTED branch, and
        // only a refusal by gatt.connect() is reported here.
        if (m_gatt != null && m_writeCharacteristic != null) {
            m_connectedCallback = connectCallback;
            if (!m_gatt.connect()) {
                connectCallback.connectComplete(new FailedToReconnectException(m_deviceDescription));
            }
        } else {
            connect(timeoutMilliseconds, connectCallback);
        }
    }

    @Override
    public void disconnect() {
        // Removes queued io tasks, including a pending read flush or the next poll, and the
        // timeout; the release frees a write already blocked, which removal cannot reach.
        m_ioHandler.removeCallbacksAndMessages(null);
        m_timeoutHandler.removeCallbacksAndMessages(null);
        m_writeAcknowledged.release();
        if (m_gatt != null) {

            // Cleared first so events arriving after this call report to no connect callback.
            m_connectedCallback = null;
            m_gatt.disconnect();
            m_gatt.close();
            m_gatt = null;
            // Set here off the io thread so isConnected turns false at once, without waiting for a
            // state-change callback.
            lastKnownConnectionState = BluetoothGatt.STATE_DISCONNECTED;

        }
    }

    @Override
    public void write(@NonNull final byte[] bytes, @NonNull final WriteCallback writeCallback) {
        // writeComplete(null) means the stack accepted the write request. The io thread then waits
        // for the peer's confirmation in onCharacteristicWrite, so the next write is not refused.
        m_ioHandler.post(() -> {
            // Checked on the io thread, so the checks see the state after all earlier queued
            // tasks, such as setup, have run.
            if (m_gatt == null) {
                writeCallback.writeComplete(
                        new IllegalStateException("Gatt is null. This should have been set when connected"));
                return;
            }
            if (m_writeCharacteristic == null) {
                writeCallback.writeComplete(
                        new IllegalStateException("Write characteristic is null. This should have been set when connected"));
                return;
            }

            if (BluetoothLogger.GetInstance().willLogVerbose()) {
                StringBuilder builder = new StringBuilder();
                builder.append("Write bytes at ");
                for (byte b : bytes) {
                    builder.append("0x").append(b).append(" ");
                }
                logVerbose(builder.toString());
            }

            m_writeCharacteristic.setValue(bytes);

            // Drains permits left by releases that had no waiter, such as a disconnect or a state
            // change; without this, the acquire below could pass at once and the next write would
            // reach the gatt before this one is acknowledged.
            m_writeAcknowledged.drainPermits();
            if (m_gatt.writeCharacteristic(m_writeCharacteristic)) {
                writeCallback.writeComplete(null);
                // Blocks the io thread, so later writes, setup and read flushes wait until this
                // write is acknowledged or released.
                m_writeAcknowledged.acquireUninterruptibly();
            } else {
                // The stack refused the request, so there is no acknowledgement to wait for and
                // the io thread moves on.
                writeCallback.writeComplete(new UnknownWriteErrorException(m_deviceDescription));
            }
        });
    }

    @NonNull
    @Override
    public DeviceDescription getDeviceDescription() {
        return m_deviceDescription;
    }

    /**
     * Logs the state and forwards it to the listener if one is set.
     */
    private void notifyConnectionStateChange(@NonNull IBluetoothCommunicator.ReConnectionState state){
        switch (state){
            case DISCONNECTED:
                log("Connection state changed to disconnected");
                break;
            case RECONNECTED:
                log("Connection state changed to reconnected");
                break;
            case RECONNECTING:
                log("Connection state changed to reconnecting");
                break;
        }
        if(m_connectionStateChangedListener != null){
            m_connectionStateChangedListener.reconnectionStateChanged(state);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void setConnectionStateChangedListener(@Nullable IBluetoothCommunicator.ReConnectionStateChangedCallback callback) {
        m_connectionStateChangedListener = callback;
    }

    /**
     * Called from characteristic change and read callbacks. Order of checks: a reader must exist,
     * a missing runnable is replaced by a notification one, data from any other characteristic
     * turns its notifications off, and a polling reader is left alone because it reads the
     * characteristic value itself.
     */
    private void read(BluetoothGattCharacteristic characteristic){
        if (m_reader == null) {
            logError(new IllegalStateException("Expected to have a ReadCallback when characteristic was read"));
            return;
        }

        if (m_readRunnable == null) {
            logError(new IllegalStateException("Expected to have read runnable when characteristic was read"));
            m_readRunnable = new NotificationReaderRunnable(characteristic);
            m_readRunnable.setReadCallback(m_reader);
        }

        // Compared by reference with the characteristic chosen during setup; the check is skipped
        // when there is no gatt.
        if (characteristic != m_readCharacteristic && m_gatt != null) {
            log("Received notification form unexpected characteristic. Disabling. Characteristic UUID: "
                    + characteristic.getUuid().toString());
            m_gatt.setCharacteristicNotification(characteristic, false);
            return;
        }

        if (m_readRunnable instanceof PollingReaderRunnable) {
            return;
        }

        logVerbose("Read called");

        m_readRunnable.addBytes(characteristic.getValue());

        // Debounces delivery: each chunk pushes the flush back to 50 ms after it. Chunks at 0, 30
        // and 60 ms give one flush near 110 ms with all their bytes.
        m_ioHandler.removeCallbacks(m_readRunnable);
        m_ioHandler.postDelayed(m_readRunnable, 50);
    }

    /**
     * Runs on the io thread. When a write characteristic is already set, setup is skipped and only
     * success is reported; otherwise read and write characteristics are looked up, indications are
     * enabled on the write one, then the read one is set up.
     */
    private void serviceDiscovered(BluetoothGattService service){
        logVerbose("serviceDiscovered called");

        if (m_gatt == null) {
            if(m_connectedCallback != null){
                m_connectedCallback.connectComplete(new IllegalStateException(
                        "BluetoothGatt is null when services have discovered"));
            }
            return;
        }

        if (m_writeCharacteristic != null) {
            logVerbose("Already have a write characeristic so we are good to continue");
            notifyConnectionSuccess();
            return;
        }

        BluetoothGattCharacteristic readCharacteristic = getReadCharacteristic(service);
        if (readCharacteristic == null) {
            notifyConnectionError(new ReadCharacteristicNotFound(service.getCharacteristics(),
                    m_deviceDescription));
            return;
        }
        logVerbose("Found read characteristic");

        BluetoothGattCharacteristic writeCharacteristic = getWriteCharacteristic(service);
        if (writeCharacteristic == null) {
            notifyConnectionError(new WriteCharacteristicNotFound(service.getCharacteristics(),
                    m_deviceDescription));
            return;
        }
        logVerbose("Found write characteristic");

        m_writeCharacteristic = writeCharacteristic;
        // The default write type asks the peer for a response, which produces the
        // onCharacteristicWrite that releases a waiting write.
        m_writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // The first descriptor of the write characteristic gets the indication value;
        // onDescriptorWrite then turns on local notification for that characteristic and releases
        // the wait.
        if (!m_writeCharacteristic.getDescriptors().isEmpty()) {
            m_writeCharacteristic.getDescriptors().get(0).setValue(
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            );
            // Drains stale permits so the acquire waits for this descriptor write, not an earlier
            // release.
            m_writeAcknowledged.drainPermits();
            if (m_gatt.writeDescriptor(m_writeCharacteristic.getDescriptors().get(0))) {
                // Waits only when the stack accepted the descriptor write; a refused write has no
                // callback to wait for.
                m_writeAcknowledged.acquireUninterruptibly();
            }
        }

        Throwable t = startListeningToReadCharacteristic(readCharacteristic);
        if (t != null) {
            // Cleared so a later connection runs full setup again instead of taking the shortcut
            // above.
            m_writeCharacteristic = null;
            notifyConnectionError(t);
            return;
        }
        notifyConnectionSuccess();
    }

    /**
     * Runs on the io thread after setup, which may have blocked for a while; isConnected catches a
     * disconnect already applied, such as one made by disconnect.
     */
    private void notifyConnectionSuccess() {

        if (!isConnected()) {
            notifyConnectionError(new UnexpectedDisconnectException(m_deviceDescription));
            return;
        }
        // The timeout is removed before the 500 ms sleep so it cannot fire while the io thread
        // sleeps; queued writes also wait out the sleep.
        m_timeoutHandler.removeCallbacksAndMessages(null);
        if (this.m_connectedCallback != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Do nothing
            }
            this.m_connectedCallback.connectComplete(null);
        }
    }

    private void notifyConnectionError(@NonNull final Throwable t) {
        // Removing the timeout means the callback hears only this error, not a timeout after it;
        // the gatt stays open.
        m_timeoutHandler.removeCallbacksAndMessages(null);
        if (this.m_connectedCallback != null) {
            this.m_connectedCallback.connectComplete(t);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Turns on local delivery for the descriptor's characteristic once the peer has handled
        // the write, whatever the status, then frees the io thread.
        gatt.setCharacteristicNotification(descriptor.getCharacteristic(), true);
        m_writeAcknowledged.release();
    }

    /**
     * Returns null when reading is set up, or the error to report. Notification is chosen over
     * indication when both are offered: properties 0x30 (NOTIFY 0x10 and INDICATE 0x20) put the
     * notification value in the descriptor.
     */
    @Nullable
    private Throwable startListeningToReadCharacteristic(
            @NonNull BluetoothGattCharacteristic characteristic) {
        if (m_gatt == null) {
            return new IllegalStateException(
                    "Gatt is null when trying to listen to read characteristic");
        }

        logVerbose("Setting up read characteristic");

        final int properties = characteristic.getProperties();
        if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                || hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_INDICATE)) {
            logVerbose("Setting up notifications");
            // Local enabling makes the stack deliver onCharacteristicChanged; the descriptor write
            // below tells the peer to send.
            m_gatt.setCharacteristicNotification(characteristic, true);
            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            // Only the first descriptor is written; with none, only local delivery is turned on.
            if (!descriptors.isEmpty()) {
                BluetoothGattDescriptor descriptor = descriptors.get(0);
                if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                    logVerbose("Enabling notification on peripheral");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    logVerbose("Enabling indiciation on peripheral");
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                m_writeAcknowledged.drainPermits();
                if (m_gatt.writeDescriptor(descriptor)) {
                    m_writeAcknowledged.acquireUninterruptibly();
                }
            }
            m_readRunnable = new NotificationReaderRunnable(characteristic);
            if (m_reader != null) {
                logVerbose("Created read runnable and setting reader");
                m_readRunnable.setReadCallback(m_reader);
            } else {
                logVerbose("Created read runnable but no reader yet");
            }
        } else if (hasProperty(properties, BluetoothGattCharacteristic.PROPERTY_READ)) {
            m_readCharacteristic = characteristic;
            setupPollReadingStrategy(characteristic);
        } else {
            // Neither route works, so the error is returned and m_readCharacteristic is left as it
            // was.
            CharacteristicNotReadable ex = new CharacteristicNotReadable();
            logError(ex);
            return ex;
        }

        m_readCharacteristic = characteristic;
        return null;
    }

    private void setupPollReadingStrategy(@NonNull BluetoothGattCharacteristic characteristic) {
        // The runnable keeps the gatt current at this moment and the io handler it reposts itself
        // on; the first poll runs 2 s after setup.
        m_readRunnable = new PollingReaderRunnable(characteristic, m_gatt, m_ioHandler);
        m_readRunnable.setReadCallback(m_reader);
        m_ioHandler.postDelayed(m_readRunnable, 2000);
    }

    private BluetoothGattService getServiceFromGatt(BluetoothGatt gatt) {
        // Android returns null when the gatt has no service with this UUID, which sends callers to
        // discovery or to an error.
        return gatt.getService(m_deviceDescription.getServiceIdParcel().getUuid());
    }

    private BluetoothGattCharacteristic getReadCharacteristic(BluetoothGattService service) {
        return service.getCharacteristic(m_deviceDescription.getReadId());
    }

    private BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGattService service) {
        return service.getCharacteristic(m_deviceDescription.getWriteId());
    }

    private void log(@NonNull final String message) {
        // The instance hash in each message tells apart logs from several devices.
        BluetoothLogger.GetInstance().debug(getLogTag(),
                "SerialBluetoothDevice instance: "
                        + String.valueOf(hashCode())
                        + ".\n\n\t"
                        + message);
    }

    private String getLogTag() {
        return this.getClass().getSimpleName();
    }

    private void logError(@NonNull Throwable t) {
        BluetoothLogger.GetInstance().error(getLogTag(),
                t,
                "SerialBluetoothDevice instance: "
                        + String.valueOf(hashCode())
                        + ".\n\n\t"
                        + t.getMessage());
    }

    private void logVerbose(@NonNull String message) {
        BluetoothLogger.GetInstance().verbose(getLogTag(),
                message);
    }

    private boolean hasProperty(int properties, int property) {
        // True only when every bit of property is set: properties 0x12 with property 0x10 gives
        // 0x10 == 0x10, true; with 0x20 gives 0, false.
        return (properties & property) == property;
    }

    /**
     * The two reading strategies share m_readRunnable; read uses addBytes only for the
     * notification one.
     */
    private interface ReaderRunnable extends Runnable {
        void setReadCallback(@Nullable ReadCallback readCallback);

        void addBytes(byte[] bytes);
    }

    /**
     * The buffer is filled by addBytes on the callback thread and emptied by run on the io thread,
     * both under the buffer's lock.
     */
    private class NotificationReaderRunnable implements ReaderRunnable {

        @NonNull
        private final List<Byte> buffer;
        @NonNull
        private final BluetoothGattCharacteristic readCharacteristic;
        @Nullable
        private ReadCallback readCallback;
        /**
         * Set while addBytes is appending; run waits for it to clear before taking the lock.
         */
        @NonNull
        private volatile boolean cheapLock;

        NotificationReaderRunnable(@NonNull BluetoothGattCharacteristic readCharacteristic) {
            this.buffer = new ArrayList<>();
            this.cheapLock = false;
            this.readCharacteristic = readCharacteristic;
            this.readCallback = null;
        }

        public void run() {
            try {
                if (this.readCallback != null) {

                    int numberOfLoops = 0;
                    // Waits at most 50 × 20 ms = 1000 ms; if the flag is still set after that, run
                    // goes on and takes the lock anyway.
                    while (cheapLock && numberOfLoops < 50) {
                        numberOfLoops++;
                        Thread.sleep(20);
                    }

                    final byte[] bytes;
                    // Copying and removing under one lock removes exactly the bytes copied, so
                    // bytes added afterwards wait for the next flush.
                    synchronized (buffer) {
                        bytes = new byte[this.buffer.size()];
                        for (int i = 0; i < bytes.length; ++i) {
                            bytes[i] = buffer.get(i);
                        }
                        this.buffer.subList(0, bytes.length).clear();
                    }
                    if (BluetoothLogger.GetInstance().willLogVerbose()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("Read bytes ");
                        for (byte b : bytes) {
                            builder.append(String.format(Locale.ENGLISH, " %02x ", b)).append(" ");
                        }
                        builder.append("Size is ").append(bytes.length);
                        logVerbose(builder.toString());
                    }
                    // Called even when nothing was buffered, with an empty array.
                    this.readCallback.readComplete(bytes);
                }
            } catch (InterruptedException e) {
                // An interrupt during the wait comes before the copy, so the buffered bytes stay
                // for the next flush.
                logError(new RuntimeException("Read notification thread interrupted"));
            }
        }

        public void setReadCallback(@Nullable ReadCallback readCallback) {
            this.readCallback = readCallback;
        }

        public void addBytes(byte[] bytes) {
            cheapLock = true;
            synchronized (buffer) {
                for (byte aByte : bytes) {
                    buffer.add(aByte);
                }
            }
            cheapLock = false;
        }
    }

    /**
     * Repeats itself on the io handler and stops, without reposting, once isConnected is false; it
     * restarts only when setup creates a new one.
     */
    private class PollingReaderRunnable implements ReaderRunnable {

        private ReadCallback reader;
        private int bytesRead = 0;
        private byte[] lastBytes;
        private final BluetoothGattCharacteristic readCharacteristic;
        private final BluetoothGatt gatt;
        private final Handler ioHandler;

        PollingReaderRunnable(BluetoothGattCharacteristic readCharacteristic, BluetoothGatt gatt, Handler ioHandler) {
            this.readCharacteristic = readCharacteristic;
            this.gatt = gatt;
            this.ioHandler = ioHandler;
        }

        public void setReadCallback(@Nullable ReadCallback reader) {
            this.reader = reader;
        }

        @Override
        public void addBytes(byte[] bytes) {
            // Never reached from read, which returns before addBytes when the runnable is a
            // polling one.
            throw new RuntimeException("Bad design. I do not add bytes");
        }

        @Override
        public void run() {
            if (!isConnected()) {
                return;
            }

            if (gatt != null) {
                // The read is asynchronous, so getValue below returns the value from an earlier
                // completed read, not from this request.
                gatt.readCharacteristic(readCharacteristic);
            }

            byte[] bytes = readCharacteristic.getValue();

            // A completed read puts a new array on the characteristic, so the array already
            // delivered is no new data.
            if (bytes == null || bytes.length == 0 || bytes == lastBytes) {
                // With no new data it polls again after 1 s; after delivering data it polls again
                // after 20 ms.
                ioHandler.postDelayed(this, 1000);
                return;
            }
            lastBytes = bytes;
            // Running total for the debug log: chunks of 20 and 12 bytes give 32.
            bytesRead += bytes.length;
            Log.d("RPI", "Bytes read " + String.valueOf(bytesRead));

            if (reader != null) {
                reader.readComplete(bytes);
            }

            ioHandler.postDelayed(this, 20);
        }
    }

    @NonNull
    private final Context m_context;
    @NonNull
    private final BluetoothDevice m_bluetoothDevice;
    @NonNull
    private final Handler m_ioHandler;
    @NonNull
    private final Handler m_timeoutHandler;

    @NonNull
    private final DeviceDescription m_deviceDescription;
    /**
     * A non-null value marks finished setup; the STATE_CONNECTED branch, reconnect and
     * serviceDiscovered all test it.
     */
    @Nullable
    private BluetoothGattCharacteristic m_writeCharacteristic;
    /**
     * Compared by reference in read to drop notifications from other characteristics.
     */
    @Nullable
    private BluetoothGattCharacteristic m_readCharacteristic;
    /**
     * Set by connect and reconnect, cleared by disconnect; every connection result goes here.
     */
    @Nullable
    private IBluetoothCommunicator.ConnectCallback m_connectedCallback;
    @Nullable
    private ReadCallback m_reader;
    /**
     * Replaced on each connect and set to null by disconnect.
     */
    @Nullable
    private BluetoothGatt m_gatt;
    @Nullable
    private ReaderRunnable m_readRunnable;
    @Nullable
    private IBluetoothCommunicator.ReConnectionStateChangedCallback m_connectionStateChangedListener;
    /**
     * A gatt takes one write at a time, so once a descriptor or characteristic write is accepted
     * the io thread waits here until it is acknowledged, the link drops or its gatt is closed.
     */
    @NonNull
    private final Semaphore m_writeAcknowledged = new Semaphore(0);

    public class NotConnectedException extends Exception {}

    /**
     * Message carries the device description; each subclass puts its own text in front.
     */
    private class SerialBluetoothDeviceException extends RuntimeException {

        @NonNull
        private final DeviceDescription m_deviceDescription;

        SerialBluetoothDeviceException(@NonNull final DeviceDescription deviceDescription) {
            m_deviceDescription = deviceDescription;
        }

        @Override
        public String getMessage() {
            return "Device description: "
                    + m_deviceDescription.toString();
        }
    }

    private class UnknownWriteErrorException extends SerialBluetoothDeviceException {
        UnknownWriteErrorException(@NonNull final DeviceDescription deviceDescription) {
            super(deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Gatt write error occurred. " + super.getMessage();
        }
    }

    private class WriteCharacteristicNotFound extends CharacteristicNotFound {
        WriteCharacteristicNotFound(List<BluetoothGattCharacteristic> characteristics,
                                    @NonNull DeviceDescription deviceDescription) {
            super(characteristics, deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Write characteristic not found. " + super.getMessage();
        }
    }

    private class ReadCharacteristicNotFound extends CharacteristicNotFound {
        ReadCharacteristicNotFound(List<BluetoothGattCharacteristic> characteristics,
                                   @NonNull DeviceDescription deviceDescription) {
            super(characteristics, deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Read characteristic not found. " + super.getMessage();
        }
    }

    /**
     * Lists every characteristic UUID found, one per line, after the expected id.
     */
    private class CharacteristicNotFound extends SerialBluetoothDeviceException {
        @NonNull
        private final String m_message;

        CharacteristicNotFound(List<BluetoothGattCharacteristic> characteristics,
                               @NonNull DeviceDescription deviceDescription) {
            super(deviceDescription);
            String message = "Was expecting characteristic with id()" +
                    deviceDescription.getReadId().toString() +
                    " to be in the characteristic list. But instead found ";
            StringBuilder builder = new StringBuilder(message);
            for (BluetoothGattCharacteristic c : characteristics) {
                builder.append(c.getUuid()).append("\n");
            }
            m_message = builder.toString();
        }

        @Override
        public String getMessage() {
            return super.getMessage() + "\n" + m_message;
        }
    }

    /**
     * Lists every service UUID found after the expected service id.
     */
    private class ServiceNotFoundException extends SerialBluetoothDeviceException {
        @NonNull
        private final String m_message;

        ServiceNotFoundException(List<BluetoothGattService> services,
                                 DeviceDescription deviceDescription) {
            super(deviceDescription);
            String message = "Was expecting service with id()" +
                    deviceDescription.getServiceIdParcel().getUuid().toString() +
                    " to be in service discovery list. But instead found ";
            StringBuilder builder = new StringBuilder(message);
            for (BluetoothGattService s : services) {
                builder.append(s.getUuid().toString()).append(", \n");
            }
            m_message = builder.toString();
        }

        @Override
        public String getMessage() {
            return super.getMessage() + "\n" + m_message;
        }
    }

    private class ServiceDiscoveryException extends SerialBluetoothDeviceException {
        ServiceDiscoveryException(@NonNull final DeviceDescription deviceDescription) {
            super(deviceDescription);
        }

        @Override
        public String getMessage() {
            return "A GATT error occurred during service discovery for device "
                    + super.getMessage();
        }
    }

    private class ConnectionTimeoutException extends SerialBluetoothDeviceException {
        ConnectionTimeoutException(@NonNull final DeviceDescription deviceDescription) {
            super(deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Took too long to connect. " + super.getMessage();
        }
    }

    private class UnexpectedDisconnectException extends SerialBluetoothDeviceException {
        UnexpectedDisconnectException(@NonNull final DeviceDescription deviceDescription) {
            super(deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Disconnected suddenly after successful connection. " + super.getMessage();
        }
    }

    private class FailedToReconnectException extends SerialBluetoothDeviceException {
        FailedToReconnectException(@NonNull final DeviceDescription deviceDescription) {
            super(deviceDescription);
        }

        @Override
        public String getMessage() {
            return "Failed to reconnect." + super.getMessage();
        }
    }

    /**
     * Returned, not thrown, by startListeningToReadCharacteristic and passed on to the connect
     * callback.
     */
    public static class CharacteristicNotReadable extends Exception {}
}
