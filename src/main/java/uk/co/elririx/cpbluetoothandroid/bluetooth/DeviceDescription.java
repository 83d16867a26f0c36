/*
 * Describes a target peripheral by its service UUID, read and write characteristic UUIDs, and an
 * optional MAC address. The scanner reads the service id and MAC address when it builds native
 * filters and checks results. A mutable flag chooses whether native scan filters are used.
 */
package uk.co.elririx.cpbluetoothandroid.bluetooth;

import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public class DeviceDescription {

    @NonNull private final UUID serviceId;
    @NonNull private final UUID readId;
    @NonNull private final UUID writeId;
    /**
     * Null means no address, so the scanner can only match a device by its service id.
     */
    @Nullable private final String macAddress;

    /**
     * This is the only mutable field and it starts as true. withMacAddress does not copy it, so
     * the copy always starts with true.
     */
    private boolean shouldUseNativeFilters = true;

    public DeviceDescription(@NonNull UUID serviceId,
                             @NonNull UUID readId,
                             @NonNull UUID writeId,
                             @Nullable String macAddress) {
        this.serviceId = serviceId;
        this.readId = readId;
        this.writeId = writeId;
        this.macAddress = macAddress;
    }

    public DeviceDescription( @NonNull UUID serviceId,
                              @NonNull UUID readId,
                              @NonNull UUID writeId) {
        this(serviceId, readId, writeId, null);
    }

    @NonNull
    public ParcelUuid getServiceIdParcel() {
        // A new ParcelUuid is built on every call, and callers compare it by value.
        return new ParcelUuid(serviceId);
    }

    @NonNull
    public UUID getReadId() { return readId; }

    @NonNull
    public UUID getWriteId() {
        return writeId;
    }

    @Nullable
    public String getMacAddress() {
        return macAddress;
    }

    @NonNull
    DeviceDescription withMacAddress(String macAddress) {
        // The returned copy keeps the three UUIDs and replaces only the address.
        return new DeviceDescription(serviceId, readId, writeId, macAddress);
    }

    @Override
    public String toString() {
        String str = "";
        str += "Service id: " + serviceId.toString() + "\n";
        str += "Read id: " + readId.toString() + "\n";
        str += "Write id: " + writeId.toString() + "\n";
        // Each UUID line ends with a newline. The address line has none and is left out when the
        // address is null.
        if (macAddress != null) {
            str += "Mac address: " + macAddress;
        }
        return str;
    }

    public void shouldUseNativeFilters(boolean shouldUseFilters) {
        shouldUseNativeFilters = shouldUseFilters;
    }

    public boolean shouldUseNativeFilters() {
        return shouldUseNativeFilters;
    }
}
