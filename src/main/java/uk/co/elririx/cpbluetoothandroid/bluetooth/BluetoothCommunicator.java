/*
 * Connects to an IBluetoothDevice on its own handler thread, hands received bytes to whichever
 * IBluetoothListener is set when they arrive, and reconnects after the connection drops. connect
 * posts work that installs the byte reader and, once the device connects, a state listener. A
 * DISCONNECTED state from that listener starts tryReconnect, which removes the state listener and
 * retries until an attempt succeeds, the wait strategy returns null, the retry limit is reached or
 * disconnect is called. Reconnection progress goes to the optional
 * ReConnectionStateChangedCallback.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.concurrent.atomic.AtomicInteger;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;

/**
 * Use this class to connect to a bluetooth peripheral without having to worry about the underlying transport i.e. connection
 * and read and write.
 * <p/>
 * Received bytes are passed to the {@link IBluetoothListener} set with {@link #setBluetoothListener(IBluetoothListener)}.
 */
public class BluetoothCommunicator implements IBluetoothCommunicator {

    /**
     * Starts a scanner for the described device.
     *
     * @param scanCallback called when a device has been found. If there is no bluetooth service it is called with the
     *                     error and a dummy scanner is returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static IBluetoothScanner Scan(@NonNull Context context, @NonNull DeviceDescription deviceDescription, IBluetoothScanner.ScanDeviceCallback scanCallback) {

        // If NoBluetoothService is thrown, the callback gets a null device, the exception and a
        // DummyScanner, and that same DummyScanner is returned.
        try {
            BluetoothScanner scanner = new BluetoothScanner(context, deviceDescription);
            scanner.start(scanCallback);
            return scanner;
        } catch (BluetoothScanner.NoBluetoothService noBluetoothService) {
            DummyScanner dummyScanner = new DummyScanner();
            scanCallback.foundDevice(null, noBluetoothService, dummyScanner);
            return dummyScanner;
        }
    }

    // Callback for when a device needs to try to reconnect.
    @FunctionalInterface
    private interface TryReconnect {
        void reconnect();
    }

    /**
     * For anonymous functions to call recursively.
     *
     * @param <I> interface to assign function implementation to.
     */
    public static class Recursive<I> {
        /**
         * Assigned after the lambda is built, which lets the reconnect lambda call itself through
         * this holder.
         */
        I func;
    }

    @NonNull
    private final IBluetoothDevice device;
    @Nullable
    private IBluetoothListener listener;
    @Nullable
    private ReConnectionStateChangedCallback m_connectionStateListener;
    /**
     * Runs connect work and the first reconnect attempt, including its Thread.sleep, on one looper
     * thread, so a connect posted meanwhile waits behind that sleep.
     */
    private final Handler connectionHandler;
    /**
     * Set by disconnect and cleared by connect, so a reconnect loop still running makes no further
     * attempt after the user disconnects.
     */
    private volatile boolean disconnectRequested;

    public BluetoothCommunicator(@NonNull IBluetoothDevice bluetoothDevice) {
        device = bluetoothDevice;

        HandlerThread connectionHandlerThread = new HandlerThread("BluetoothCommunicator.connectionThread");
        connectionHandlerThread.start();
        // Each instance starts its own thread; only finalize quits its looper.
        connectionHandler = new Handler(connectionHandlerThread.getLooper());
    }

    protected void finalize() {

        //Remove any pending callbacks.
        connectionHandler.removeCallbacksAndMessages(null);
        connectionHandler.getLooper().quit();
    }

    @Override
    public void setReConnectionStateListener(@Nullable ReConnectionStateChangedCallback callback) {
        m_connectionStateListener = callback;
    }

    @Override
    public void connect(@Nullable ConnectionOptions options, @NonNull final ConnectCallback callback) {

        // Cleared before posting so a reconnect loop begun after this connect is not halted by an
        // earlier disconnect call.
        disconnectRequested = false;
        connectionHandler.post(() -> {
            ConnectionOptions defaultOptions = new ConnectionOptionsBuilder().build();
            final ConnectionOptions effectiveOptions = options == null ? defaultOptions : options;

            // The listener field is read at each delivery, so setBluetoothListener works before or
            // after connect; bytes that arrive while no listener is set are dropped.
            device.setReader(bytes -> {
                logDebug("Reader called");
                IBluetoothListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onReceivedBytes(bytes);
                }
            });

            device.connect(effectiveOptions.timeout, throwable -> {
                if (throwable != null) {
                    callback.connectComplete(throwable);
                    return;
                }

                // The state listener, and so automatic reconnection, is installed only after a
                // successful first connect, with the caller's possibly null options.
                BluetoothCommunicator.this.setDeviceConnectionListener(options);
                callback.connectComplete(null);
            });
        });
    }

    @Override
    public void connect(@NonNull ConnectCallback callback) {
        connect(null, callback);
    }

    @Override
    public void disconnect() {
        // The state listener is removed before device.disconnect so this disconnection does not
        // start a reconnect; the flag stops a loop that is already running.
        clearDeviceConnectionListener();
        disconnectRequested = true;
        device.disconnect();
    }

    @Override
    public void setBluetoothListener(@NonNull IBluetoothListener bluetoothListener) {
        this.listener = bluetoothListener;
    }

    @Override
    public void write(@NonNull byte[] bytes) {
        // Only failures are reported, through the listener's onError; with no listener set, a
        // failure goes unreported.
        device.write(bytes, (throwable) -> {
            if (throwable != null) {
                IBluetoothListener currentListener = this.listener;
                if (currentListener != null) {
                    currentListener.onError(throwable);
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        return device.isConnected();
    }


    private void setDeviceConnectionListener(@Nullable final ConnectionOptions options) {

        device.setConnectionStateChangedListener(newState -> {
            switch (newState) {
                // The drop itself is not forwarded; tryReconnect reports RECONNECTING, RECONNECTED
                // or DISCONNECTED instead. Every other state is forwarded unchanged.
                case DISCONNECTED:
                    logDebug("Disconnected. Trying to reconnect");
                    device.disconnect();
                    tryReconnect(options);
                    break;
                default:
                    updateConnectionState(newState);
            }
        });
    }

    private void clearDeviceConnectionListener() {
        device.setConnectionStateChangedListener(null);
    }

    private void tryReconnect(@Nullable ConnectionOptions connectionOptions) {

        final ConnectionOptions options;
        if (connectionOptions == null) {
            logVerbose("Using default connection options");
            options = new ConnectionOptionsBuilder().build();
        } else {
            options = connectionOptions;
        }

        Recursive<TryReconnect> tryReconnect = new Recursive<>();
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger waitTime = new AtomicInteger();
        // Each attempt passes the previous wait to the strategy, so the first sleep is
        // nextRetryWaitTime(retryWaitMilliSeconds), not the configured value itself.
        waitTime.set(options.retryWaitMilliSeconds);

        final int retryLimit = options.retryLimit;
        final ConnectionOptions.RetryWaitStrategy retryWaitStrategy = options.retryWaitStrategy;
        final int timeout = options.timeout;

        // Removed so state changes during the attempts cannot start a second loop; it is put back
        // only when an attempt succeeds.
        clearDeviceConnectionListener();

        connectionHandler.post(() -> {

            tryReconnect.func = () -> {

                logVerbose("tryReconnect called");

                int currentWaitTime = waitTime.get();
                Integer nextWaitTime = retryWaitStrategy.nextRetryWaitTime(currentWaitTime);
                if (nextWaitTime == null) {
                    logVerbose("New sleep time is null. Assuming should stop retrying");
                    updateConnectionState(ReConnectionState.DISCONNECTED);
                    return;
                }
                waitTime.set(nextWaitTime);

                // An interrupt cuts the wait short, but the attempt still goes ahead.
                try {
                    updateConnectionState(ReConnectionState.RECONNECTING);
                    logVerbose("Sleeping for " + nextWaitTime + " milliseconds");
                    Thread.sleep(nextWaitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked only after the wait, so a disconnect during the sleep ends the loop with
                // no further state report.
                if (disconnectRequested) {
                    return;
                }

                logVerbose("Trying to reconnect");
                device.connect(timeout, (throwable) -> {

                    if (throwable != null) {
                        logDebug("Connection attempt error so retrying + " + throwable.getMessage());

                        int connectAttempt = attempts.incrementAndGet();
                        logVerbose("Connection attempt " + String.valueOf(connectAttempt));
                        attempts.set(connectAttempt);

                        // With retryLimit 3, failures one and two retry and the third reports
                        // DISCONNECTED, so at most three attempts are made; a limit of 0 or 1
                        // stops after the first failure.
                        if (attempts.get() >= retryLimit) {

                            logVerbose("Reconnect attempts exceeded retry limit: " + String.valueOf(retryLimit));
                            updateConnectionState(ReConnectionState.DISCONNECTED);
                            return;
                        }

                        // The next attempt runs inside this connect callback rather than being
                        // posted back to connectionHandler.
                        tryReconnect.func.reconnect();

                    } else {
                        // Reinstalls the state listener with the original, possibly null, options,
                        // so a later drop starts a new loop with a fresh attempt count and wait.
                        BluetoothCommunicator.this.setDeviceConnectionListener(connectionOptions);
                        updateConnectionState(ReConnectionState.RECONNECTED);
                        logVerbose("Reconnected ok");
                    }
                });
            };


            //Start reconnection attempts
            tryReconnect.func.reconnect();
        });
    }


    private void updateConnectionState(ReConnectionState connectionState) {
        // Read once into a local so the null check and the call use the same callback even if it
        // is replaced meanwhile.
        ReConnectionStateChangedCallback stateListener = m_connectionStateListener;
        if (stateListener != null) {
            stateListener.reconnectionStateChanged(connectionState);
        }
    }

    private void logVerbose(@NonNull String message) {
        BluetoothLogger.GetInstance().verbose(getLogTag(), message);
    }

    private void logDebug(@NonNull String message) {
        BluetoothLogger.GetInstance().verbose(getLogTag(), message);
    }

    private String getLogTag() {
        // Uses the runtime simple class name, so a subclass logs under its own name.
        return this.getClass().getSimpleName();
    }
}
