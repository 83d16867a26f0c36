/*
 * Treats any non-empty message as an acknowledgement and reports a new OkResponse to the receiver,
 * if one is set; the message text itself is never inspected.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.OkResponse;

public class IdleParser implements ITorqueWrenchMessageConsumer<OkResponse>
{
    @Nullable private ParsedMessageReceiver<OkResponse> m_callback;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        // Only the empty string is rejected, so a message made only of whitespace still counts as
        // an acknowledgement.
        if(message.isEmpty() == false)
        {
            if(m_callback != null)
                m_callback.received(new OkResponse());
        }
        else
            throw new MessageParseException("Empty message");
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<OkResponse> callback)
    {
        m_callback = callback;
    }
}
