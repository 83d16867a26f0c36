/*
 * Checks that the reply, once trimmed, is exactly "OK:2" ignoring case, and throws
 * MessageParseException for anything else.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.OkResponse;

public class ReadInitialResponseParser implements ITorqueWrenchMessageConsumer<OkResponse>
{

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        String payload = message.trim();

        if(!payload.equalsIgnoreCase("OK:2"))
        {
            throw new MessageParseException("Message not valid");
        }

        // No receiver is notified. A caller learns of success only because consume returns without
        // throwing, and the debug log records the accepted message.
        BluetoothLogger.GetInstance().debug("ReadInitialResponseParser", "Successfully parsed message " + message);
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<OkResponse> resultReceiver)
    {
        throw new RuntimeException("Not implemented");
    }
}
