/*
 * Drives the Bluetooth classes against a simulated torque wrench under Robolectric. Waiting runs
 * the main looper so that callbacks and delayed timeouts fire. Tests cover the communicator's
 * reconnect states and how a disconnect ends them, and a serial device's per-call connect
 * callbacks with closing of every GATT. They also cover a scan with the adapter off, the buffered
 * reader on a chunk that starts with a line feed, and service discovery. Results cross threads
 * through blocking queues that take waits on.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elririx.stubs.Waiting.waitFor;
import static uk.co.elririx.stubs.Waiting.take;

import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import uk.co.elririx.cpbluetoothandroid.DefaultBluetoothInterpreter;
import uk.co.elririx.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.stubs.TorqueWrenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommunicatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void droppedConnectionIsReportedReconnectingThenReconnected() throws Exception {
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-2", "00:11:22:33:44:66", "SN2002");
        BlockingQueue<IBluetoothDevice> found = new LinkedBlockingQueue<>();
        // The callback stops the scanner on its first match, so only one device is queued for take
        // to return.
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, scanner) -> {
            scanner.stop();
            found.add(device);
        });
        BluetoothCommunicator communicator = new BluetoothCommunicator(take(found));
        StringBuilder received = new StringBuilder();
        communicator.setBluetoothListener(new IBluetoothListener() {
            public void onReceivedBytes(@NonNull byte[] bytes) {
                // Bytes may arrive on another thread, so the append here and the read in waitFor
                // both lock the builder.
                synchronized (received) {
                    received.append(new String(bytes, StandardCharsets.UTF_8));
                }
            }

            // Any error from the link fails the test at once.
            public void onError(@NonNull Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        BlockingQueue<IBluetoothCommunicator.ReConnectionState> states = new LinkedBlockingQueue<>();
        // States are queued in arrival order, so each take checks the next transition, and a later
        // empty poll shows that no extra state came.
        communicator.setReConnectionStateListener(states::add);
        BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        // LinkedBlockingQueue rejects null, so a null error is turned into a marker string that
        // the queue can hold.
        communicator.connect(error -> connected.add(error == null ? "connected" : error));
        assertEquals("connected", take(connected));

        // A dropped link must report RECONNECTING. Once the link is restored it must report
        // RECONNECTED and the communicator must be connected again.
        wrench.dropConnection();
        assertEquals(IBluetoothCommunicator.ReConnectionState.RECONNECTING, take(states));
        wrench.restoreConnection();
        assertEquals(IBluetoothCommunicator.ReConnectionState.RECONNECTED, take(states));
        assertTrue(communicator.isConnected());

        // The test expects exactly OK followed by CR LF in reply to IDLE, which shows the restored
        // link carries data both ways. The empty poll afterwards shows that the write caused no
        // new state.
        communicator.write("IDLE\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> {
            synchronized (received) {
                return received.toString().equals("OK\r\n");
            }
        });
        assertNull(states.poll());

        // A disconnect while the reconnect loop waits ends the loop: no later attempt connects
        wrench.dropConnection();
        assertEquals(IBluetoothCommunicator.ReConnectionState.RECONNECTING, take(states));
        communicator.disconnect();
        wrench.restoreConnection();
        // Four seconds of looper time give any queued reconnect attempt time to fire. No state may
        // arrive and the communicator must stay disconnected.
        idle(4000);
        assertNull(states.poll());
        assertFalse(communicator.isConnected());
    }

    @Test
    public void deviceAnswersEachConnectOnItsOwnCallbackAndClosesEveryGatt() throws Exception {
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-4", "00:11:22:33:44:88", "SN4004");
        // The wrench's device is wrapped directly, with no scan.
        IBluetoothDevice device = new SerialBluetoothDevice(wrench.getDevice(), TorqueWrench.DeviceDescription(), context);
        StringBuffer received = new StringBuffer();
        device.setReader(bytes -> received.append(new String(bytes, StandardCharsets.UTF_8)));
        BlockingQueue<Object> first = new LinkedBlockingQueue<>();
        // String.valueOf turns a null error into "null", which the queue accepts and the assert
        // matches as success.
        device.connect(5000, error -> first.add(String.valueOf(error)));
        assertEquals("null", take(first));

        // A reconnect over the dropped link's gatt reports to its own callback
        wrench.dropConnection();
        // Waiting until the device sees the drop makes the reconnect go through the dropped link's
        // GATT.
        waitFor(() -> !device.isConnected());
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        device.reconnect(5000, error -> results.add(String.valueOf(error)));
        assertEquals("null", take(results));

        // After disconnect, reconnect opens a new gatt that the wrench answers on
        device.disconnect();
        wrench.restoreConnection();
        device.reconnect(5000, error -> results.add(String.valueOf(error)));
        assertEquals("null", take(results));
        device.write("IDLE\r\n".getBytes(StandardCharsets.UTF_8), error -> { });
        waitFor(() -> received.toString().equals("OK\r\n"));

        // A new connect closes the failed attempt's gatt; disconnect cancels the pending timeout
        wrench.dropConnection();
        // With the wrench down, the 300 ms connect must fail with an Exception once its timeout
        // runs.
        device.connect(300, results::add);
        assertTrue(take(results) instanceof Exception);
        // This connect is disconnected straight away. 600 ms of idle, twice its timeout, must then
        // bring no callback, and every GATT the device handed out must end closed.
        device.connect(300, results::add);
        device.disconnect();
        idle(600);
        assertNull(results.poll());
        assertTrue(shadowOf(wrench.getDevice()).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
    }

    @Test
    public void scanWithTheAdapterOffReportsAnError() throws Exception {
        // With the adapter disabled and BLE scanning not always available, Scan has no way to run,
        // so it must pass BluetoothNotEnabledException to the callback.
        ShadowBluetoothAdapter adapter = shadowOf(context.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setEnabled(false);
        adapter.setBleScanAlwaysAvailable(false);
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, scanner) -> errors.add(error));
        assertTrue(take(errors) instanceof BluetoothScanner.BluetoothNotEnabledException);
    }

    @Test
    public void chunkStartingWithTheLineFeedEndsTheMessage() {
        List<List<Byte>> messages = new ArrayList<>();
        // The chunk starts with the line feed, so the reader must count one finished message even
        // though no bytes come before it. The bytes after it must not make a second message.
        new BluetoothBufferedReader(new DefaultBluetoothInterpreter(new DefaultBluetoothInterpreter.IMessageListener() {
            public void receivedError(@NonNull Throwable e) {
                throw new AssertionError(e);
            }

            public void receivedMessage(@NonNull List<Byte> message) {
                messages.add(message);
            }
        })).onReceivedBytes("\nOK".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, messages.size());
    }

    @Test
    public void explorerListsTheWrenchService() throws Exception {
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-3", "00:11:22:33:44:77", "SN3003");
        BlockingQueue<List<BluetoothGattService>> explored = new LinkedBlockingQueue<>();
        // explore hands the services found to the callback. Exactly one service is expected, whose
        // first characteristic is the read one, and every GATT opened must end closed.
        new BluetoothDeviceExplorer(context, wrench.getDevice()).explore(explored::add);

        List<BluetoothGattService> services = take(explored);
        assertEquals(1, services.size());
        assertEquals(TorqueWrench.TORQUE_WRENCH_SERVICE, services.get(0).getUuid());
        assertEquals(TorqueWrench.TORQUE_WRENCH_READ_CHARACTERISTIC, services.get(0).getCharacteristics().get(0).getUuid());
        assertTrue(shadowOf(wrench.getDevice()).getBluetoothGatts().stream().allMatch(gatt -> shadowOf(gatt).isClosed()));
    }

    /** Lets the looper clock run on for this long, with nothing expected meanwhile. */
    private static void idle(long millis) throws InterruptedException {
        // Uses the looper's uptime, which Waiting advances 20 ms per step alongside real sleeps.
        // The waitFor cap of 1000 steps limits this to about 20 s of looper time, so idle(4000)
        // takes about 200 steps.
        long end = SystemClock.uptimeMillis() + millis;
        waitFor(() -> SystemClock.uptimeMillis() >= end);
    }

}
