package uk.co.elririx.cpbluetoothandroid.bluetooth;

/**
 * The scanner BluetoothCommunicator.Scan hands back when the device has no Bluetooth service:
 * nothing is scanning, so there is nothing to stop.
 */
class DummyScanner implements IBluetoothScanner {

    @Override
    public void stop() {
    }
}
