package uk.co.elririx.cpbluetoothandroid.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.elririx.stubs.Waiting.waitFor;
import static uk.co.elririx.stubs.Waiting.take;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import uk.co.elririx.hardware.torquewrench.TorqueWrench;
import uk.co.elririx.stubs.TorqueWrenchDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommunicatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void droppedConnectionIsReportedReconnectingThenReconnected() throws Exception {
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-2", "00:11:22:33:44:66", "SN2002");
        BlockingQueue<IBluetoothDevice> found = new LinkedBlockingQueue<>();
        BluetoothCommunicator.Scan(context, TorqueWrench.DeviceDescription(), (device, error, scanner) -> {
            scanner.stop();
            found.add(device);
        });
        BluetoothCommunicator communicator = new BluetoothCommunicator(take(found));
        StringBuilder received = new StringBuilder();
        communicator.setBluetoothListener(new IBluetoothListener() {
            public void onReceivedBytes(@NonNull byte[] bytes) {
                synchronized (received) {
                    received.append(new String(bytes, StandardCharsets.UTF_8));
                }
            }

            public void onError(@NonNull Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });
        BlockingQueue<IBluetoothCommunicator.ReConnectionState> states = new LinkedBlockingQueue<>();
        communicator.setReConnectionStateListener(states::add);
        BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        communicator.connect(error -> connected.add(error == null ? "connected" : error));
        assertEquals("connected", take(connected));

        wrench.dropConnection();
        assertEquals(IBluetoothCommunicator.ReConnectionState.RECONNECTING, take(states));
        wrench.restoreConnection();
        assertEquals(IBluetoothCommunicator.ReConnectionState.RECONNECTED, take(states));
        assertTrue(communicator.isConnected());

        communicator.write("IDLE\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> {
            synchronized (received) {
                return received.toString().equals("OK\r\n");
            }
        });
        assertNull(states.poll());
        communicator.disconnect();
    }

    @Test
    public void explorerListsTheWrenchService() throws Exception {
        TorqueWrenchDevice wrench = new TorqueWrenchDevice(context, "TW-3", "00:11:22:33:44:77", "SN3003");
        BlockingQueue<List<BluetoothGattService>> explored = new LinkedBlockingQueue<>();
        new BluetoothDeviceExplorer(context, wrench.getDevice()).explore(explored::add);

        List<BluetoothGattService> services = take(explored);
        assertEquals(1, services.size());
        assertEquals(TorqueWrench.TORQUE_WRENCH_SERVICE, services.get(0).getUuid());
        assertEquals(TorqueWrench.TORQUE_WRENCH_READ_CHARACTERISTIC, services.get(0).getCharacteristics().get(0).getUuid());
    }

}
