/*
 * Collects reply fragments in a buffer until a full factory configuration reply has arrived. It
 * then reads the first five CRLF-separated lines in a fixed order: serial number, part number,
 * version, wireless and capacity. Each value is the trimmed text after the line's first colon, and
 * the result goes to the receiver, if one is set.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;

public class FactoryConfigParser implements ITorqueWrenchMessageConsumer<FactoryConfig>
{

    @NonNull
    private final StringBuilder    m_buffer      = new StringBuilder();
    @Nullable
    private       ParsedMessageReceiver<FactoryConfig> m_receiver;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        m_buffer.append(message);

        String[] lines = m_buffer.toString().split("\r\n");

        // split drops trailing empty strings, so this branch is reached only when the buffer holds
        // nothing but CRLF pairs.
        if(lines.length == 0)
        {
            throw new NoBodyException();
        }

        if (lines.length < 5)
            return;

        // The test is on the newest fragment, so five lines whose last one is still arriving are
        // not read early.
        if(message.endsWith("\r\n") == false)
            return;

        String serialNumber = getValue(lines[0]);
        String partNumber = getValue(lines[1]);
        String versionNumber = getValue(lines[2]);
        String wireless = getValue(lines[3]);
        String capacity = getValue(lines[4]);

        FactoryConfig config = new FactoryConfig(serialNumber, partNumber, versionNumber, wireless, capacity);
        // The reply is complete, so a later reply starts from an empty buffer.
        m_buffer.setLength(0);

        if(m_receiver != null)
            m_receiver.received(config);
    }

    private String getValue(String line)
    {
        String[] parts = line.split(":");
        if (parts.length < 2)
            return "";
        return parts[1].trim();
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<FactoryConfig> messageReceiver)
    {
        m_receiver = messageReceiver;
    }
}
