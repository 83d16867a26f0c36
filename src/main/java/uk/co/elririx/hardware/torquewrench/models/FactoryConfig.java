/*
 * Immutable holder for five strings that are set once by the constructor and read back through
 * getters. toString joins them into labelled text with one value per line.
 */
package uk.co.elririx.hardware.torquewrench.models;

import androidx.annotation.NonNull;

public final class FactoryConfig
{
    @NonNull
    private final String m_serialNumber;
    @NonNull
    private final String m_partNumber;
    @NonNull
    private final String m_versionNumber;
    @NonNull
    private final String m_wireless;
    @NonNull
    private final String m_capacity;

    /**
     * Arguments are stored exactly as given, with no check on their content; the NonNull
     * annotations are only a contract for callers.
     */
    public FactoryConfig(
            @NonNull String serialNumber,
            @NonNull String partNumber,
            @NonNull String versionNumber,
            @NonNull String wireless,
            @NonNull String capacity)
    {
        m_serialNumber = serialNumber;
        m_partNumber = partNumber;
        m_versionNumber = versionNumber;
        m_wireless = wireless;
        m_capacity = capacity;
    }

    @NonNull
    public String getSerialNumber()
    {
        return m_serialNumber;
    }

    @NonNull
    public String getPartNumber()
    {
        return m_partNumber;
    }

    @NonNull
    public String getVersionNumber()
    {
        return m_versionNumber;
    }

    @NonNull
    public String getWireless()
    {
        return m_wireless;
    }

    @NonNull
    public String getCapacity()
    {
        return m_capacity;
    }

    @Override
    public String toString()
    {
        // Each field becomes one label-value line ending in a newline, so the result has five
        // lines and ends with a trailing newline.
        String message = "Serial number: " + m_serialNumber + "\n";
        message = message + "Part number: " + m_partNumber + "\n";
        message = message + "Version number: " + m_versionNumber + "\n";
        message = message + "Wireless: " + m_wireless + "\n";
        message = message + "Capacity: " + m_capacity + "\n";
        return message;
    }
}
