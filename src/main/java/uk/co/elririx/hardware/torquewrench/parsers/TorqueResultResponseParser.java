/*
 * Reads a torque reading line that starts with "RE:D:" into a TorqueResultResponse, holding the
 * torque value and a second numeric value (zero when absent), and hands it to the receiver set
 * through setResultReceiver. Any line it cannot read makes consume throw, so a caller such as the
 * live stream parser can try its other parsers in turn.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.StringHelper;
import uk.co.elririx.hardware.torquewrench.models.TorqueResultResponse;

public class TorqueResultResponseParser implements ITorqueWrenchMessageConsumer<TorqueResultResponse>
{
    private static final String MESSAGE_START = "RE:D:";

    @Nullable
    private ParsedMessageReceiver<TorqueResultResponse> m_receiver;

    @SuppressWarnings({"unused", "RedundantThrows"})
    @Override
    public void consume(@NonNull String message) throws Throwable
    {
        String body = getBody(message).trim();

        // A missing prefix also ends here, because getBody returns an empty body for it.
        if (body.isEmpty())
        {
            throw new NoBodyException();
        }

        String[] parts = body.split(",");

        // Split on commas. Should be length 1. Possibly 2 if units are specified.
        if (parts.length == 0)
        {
            throw new NoBodyException();
        }

        String torqueValue = parts[0].trim();
        String units = null;

        // Check if units were specified
        if (parts.length > 1)
        {
            units = parts[1].trim();

            // With "12.5,c,3" the "c" is skipped and units becomes "3"; a lone "c" stays and makes
            // parseFloat throw.
            if (units.toLowerCase().equals("c") && parts.length > 2)
            {
                units = parts[2].trim();
            }
        }

        float val = Float.parseFloat(torqueValue);
        float unitVal = units == null ? 0 : Float.parseFloat(units);

        TorqueResultResponse result = new TorqueResultResponse(val, unitVal);

        // With no receiver set, the parsed result is dropped without any error.
        if (m_receiver != null)
        {
            BluetoothLogger.GetInstance().debug("TorqueResultResponseParser", "Successfully parsed message " + message);
            m_receiver.received(result);
        }
    }

    @Override
    public void setResultReceiver(@NonNull ParsedMessageReceiver<TorqueResultResponse> receiver)
    {
        m_receiver = receiver;
    }

    @NonNull
    private String getBody(@NonNull String message)
    {
        String body = "";

        if (message.startsWith(MESSAGE_START))
        {
            body = StringHelper.removeStart(MESSAGE_START, message);
        }

        return body;
    }
}
