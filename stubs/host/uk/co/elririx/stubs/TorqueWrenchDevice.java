/*
 * Stand-in for the BLE torque wrench (a device), for runs under Robolectric. Through Robolectric's
 * Bluetooth shadows it advertises TorqueWrench.TORQUE_WRENCH_SERVICE under a name and address,
 * accepts GATT connections, offers the service with its one read/write/notify characteristic and
 * the notification descriptor, and answers each request line the app writes (RS, TR:L, TR:N, TR:P,
 * TR:#, RE:2, CD, SC, RC, IDLE) in the text format the app's parsers read. Its answers come from
 * what it was sent and from the torque a run applies to it (applyTorque). It can drop out of
 * range and come back, so the app's reconnection runs.
 */
package uk.co.elririx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.elririx.hardware.torquewrench.TorqueWrench;

public class TorqueWrenchDevice {

    /** Client characteristic configuration descriptor, which switches notifications on. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Bytes in one notification: the default ATT payload. */
    private static final int CHUNK = 20;
    /** Live samples sent while torque rises to the applied value. */
    private static final int SAMPLES = 4;

    private final String address;
    private final String serialNumber;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic characteristic;
    /** The radio: every reaction of the wrench runs here, one at a time. */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "TorqueWrenchDevice");
        thread.setDaemon(true);
        return thread;
    });

    private volatile String firmwareVersion = "2.42";
    private volatile Date calibrationDate;
    private volatile boolean inRange = true;
    private volatile boolean streaming;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    // Radio thread only.
    private Relay link;
    private Relay pending;
    private boolean notifying;
    private final StringBuilder received = new StringBuilder();
    /** Targets the wrench was sent, in its memory; TR:N and TR:P move through them. */
    private final List<String[]> targets = new ArrayList<>();
    private int currentTarget = -1;
    private int readings;
    /** Tool settings by key, in the order RC lists them. */
    private final Map<String, String> settings = new LinkedHashMap<>();

    public TorqueWrenchDevice(Context context, String name, String address, String serialNumber) {
        this.address = address;
        this.serialNumber = serialNumber;
        String[][] defaults = {{"UN", "0"}, {"THL", "10.0"}, {"TLL", "5.0"}, {"AHL", "0.0"}, {"ALL", "0.0"},
                {"SA", "300"}, {"AD", "OFF"}, {"AZ", "ON"}, {"AF", "1.0"}, {"VB", "ON"}, {"WL", "ON"}, {"NN", "1"},
                {"AR", "ON"}, {"HT", "2"}, {"ID", "OFF"}, {"MR", "1.0"}, {"CD", "ON"}, {"WD", "ON"}, {"TC", "0.0"},
                {"DF", "0"}, {"TL", "0"}};
        for (String[] setting : defaults) {
            settings.put(setting[0], setting[1]);
        }

        characteristic = new BluetoothGattCharacteristic(TorqueWrench.TORQUE_WRENCH_READ_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(TorqueWrench.TORQUE_WRENCH_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);

        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> radio.schedule(() -> connectionRequested(gatt), 20, TimeUnit.MILLISECONDS));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement(name)), -50, System.nanoTime()));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public void setCalibrationDate(Date date) {
        calibrationDate = date;
    }

    /** Every request line the wrench was sent, in order. */
    public List<String> getRequests() {
        return requests;
    }

    /** True while the wrench streams readings (after RE:2, until another request). */
    public boolean isStreaming() {
        return streaming;
    }

    /** The user pulls the wrench to this torque and lets go: one reading. */
    public void applyTorque(float torque) {
        radio.execute(() -> reading(torque));
    }

    /** The wrench goes out of range: the link drops and connection attempts go unanswered. */
    public void dropConnection() {
        radio.execute(() -> {
            inRange = false;
            if (link != null) {
                shadowOf(link.gatt).notifyDisconnection(address);
            }
        });
    }

    /** Back in range: an attempt still waiting is answered, as are later ones. */
    public void restoreConnection() {
        radio.execute(() -> {
            inRange = true;
            if (pending != null && !shadowOf(pending.gatt).isClosed()) {
                accept(pending);
            }
            pending = null;
        });
    }

    // Connection

    private void connectionRequested(BluetoothGatt gatt) {
        // The app's callback is kept and a relay put in its place, so the wrench sees what is
        // written to it.
        Relay relay = new Relay(gatt, shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(relay);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        if (inRange) {
            accept(relay);
        } else {
            pending = relay;
        }
    }

    private void accept(Relay relay) {
        link = relay;
        notifying = false;
        received.setLength(0);
        streaming = false;
        shadowOf(relay.gatt).notifyConnection(address);
    }

    /** Passes the shadow's callbacks on to the app's, noting what the app writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback appCallback;

        Relay(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
            this.gatt = gatt;
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                radio.execute(() -> {
                    if (link == this) {
                        link = null;
                        streaming = false;
                    }
                });
            }
            appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            boolean on = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            radio.execute(() -> notifying = on);
            appCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            byte[] bytes = written.getValue().clone();
            radio.execute(() -> received(bytes));
            appCallback.onCharacteristicWrite(gatt, written, status);
        }
    }

    /** Notifies the text in payload-sized pieces, as the wrench's radio does. */
    private void send(String text) {
        if (link == null || !notifying) {
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + CHUNK));
            characteristic.setValue(chunk);
            link.appCallback.onCharacteristicChanged(link.gatt, characteristic, chunk);
        }
    }

    // Requests

    private void received(byte[] bytes) {
        received.append(new String(bytes, StandardCharsets.UTF_8));
        int end;
        while ((end = received.indexOf("\r\n")) >= 0) {
            String request = received.substring(0, end);
            received.delete(0, end + 2);
            requests.add(request);
            send(answer(request) + "\r\n");
        }
    }

    private String answer(String request) {
        // Any request ends a live stream.
        streaming = false;
        if (request.equals("RS")) {
            return "Serial: " + serialNumber + "\r\nPart: TW-200\r\nVersion: " + firmwareVersion
                    + "\r\nWireless: BLE\r\nCapacity: 200";
        }
        if (request.startsWith("TR:L:")) {
            String[] target = new String[6];
            String[] keys = {"UNT", "SNG", "ANG", "TRQ", "ADT", "NUM"};
            for (String field : request.substring(5).split(",")) {
                int index = Arrays.asList(keys).indexOf(field.substring(0, 3));
                if (index < 0) {
                    return "ERR:" + field;
                }
                target[index] = field.substring(3);
            }
            targets.add(target);
            return selectTarget(targets.size() - 1);
        }
        if (request.equals("TR:N") || request.equals("TR:P")) {
            if (targets.isEmpty()) {
                return "ERR:no target";
            }
            int step = request.equals("TR:N") ? 1 : targets.size() - 1;
            return selectTarget((currentTarget + step) % targets.size());
        }
        if (request.equals("TR:#")) {
            return "OK:" + readings + "," + (currentTarget < 0 ? "0" : targets.get(currentTarget)[5]);
        }
        if (request.equals("RE:2")) {
            streaming = true;
            return "OK:2";
        }
        if (request.equals("CD")) {
            return calibrationDate == null ? "OK:uncalibrated"
                    : "OK:" + new SimpleDateFormat("dd/MM/yy", Locale.US).format(calibrationDate);
        }
        if (request.startsWith("SC:")) {
            String[] parts = request.split(":");
            if (parts.length != 3 || !settings.containsKey(parts[1])) {
                return "ERR:" + request;
            }
            settings.put(parts[1], parts[2]);
            return "OK:" + parts[2];
        }
        if (request.equals("RC")) {
            StringBuilder dump = new StringBuilder();
            int n = 1;
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                dump.append(dump.length() == 0 ? "" : "\r\n")
                        .append(n++).append("(").append(setting.getKey()).append("): ").append(setting.getValue());
            }
            return dump.toString();
        }
        if (request.equals("IDLE")) {
            return "OK";
        }
        return "ERR:" + request;
    }

    private String selectTarget(int index) {
        currentTarget = index;
        readings = 0;
        String[] t = targets.get(index);
        return String.format(Locale.US, "OK:UNT:%s,SNG:%.1f,ANG:%.1f,TRQ:%.1f,ADT:%s,NUM:%s",
                t[0], number(t[1]), number(t[2]), number(t[3]), t[4], t[5]);
    }

    private static float number(String value) {
        return Float.parseFloat(value);
    }

    // Readings

    private void reading(float torque) {
        readings++;
        if (!streaming) {
            return;
        }
        for (int i = 1; i <= SAMPLES; i++) {
            send(String.format(Locale.US, "RE:D:%.2f\r\n", torque * i / SAMPLES));
        }
        String[] target = currentTarget < 0 ? null : targets.get(currentTarget);
        float goal = target == null ? 0 : number(target[3]);
        boolean torqueOk = goal > 0
                && torque >= goal * (1 - number(settings.get("TLL")) / 100)
                && torque <= goal * (1 + number(settings.get("THL")) / 100);
        // The wrench measures no angle, so only a target without an angle is met.
        boolean angleOk = target == null || number(target[2]) == 0;
        int needed = target == null ? 0 : Integer.parseInt(target[5]);
        send(String.format(Locale.US, "RE:F:%.2f,%s,%.1f,%s,%d,%s\r\n", torque, ok(torqueOk), 0f, ok(angleOk),
                readings, ok(readings >= needed)));
    }

    private static String ok(boolean ok) {
        return ok ? "OK" : "NOK";
    }

    /** Advertising data: flags, the complete list of 128-bit service ids, the complete local name. */
    private static byte[] advertisement(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(ScanRecord.DATA_TYPE_FLAGS);
        out.write(0x06);
        UUID id = TorqueWrench.TORQUE_WRENCH_SERVICE;
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
        out.write(17);
        out.write(ScanRecord.DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE);
        out.write(uuid.array(), 0, 16);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }
}
