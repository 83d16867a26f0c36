/*
 * Holds a Bluetooth device together with a free-text description that callers can set after
 * construction.
 */
package uk.co.elririx.smarttorque.objects;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;

/**
 * Stores information about a bluetooth device
 */

public class BluetoothDeviceContainer {
    public IBluetoothDevice device;
    public String description;

    public BluetoothDeviceContainer(IBluetoothDevice device){
        this.device = device;
    }
}
