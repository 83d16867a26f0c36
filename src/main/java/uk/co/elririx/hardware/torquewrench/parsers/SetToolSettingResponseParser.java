/*
 * Checks the acknowledgement for a setting change and passes the echoed value, trimmed, to the
 * receiver, if one is set.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;

public class SetToolSettingResponseParser implements ITorqueWrenchMessageConsumer<String>
{
    @Nullable
    private ParsedMessageReceiver<String> m_parsedMessageReceiver;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        String[] parts = message.split(":");
        if(parts.length < 2)
            throw new NoBodyException();

        // Any status containing "ok" in any case passes. For example, "OK: 25 " delivers "25",
        // while "ER:25" throws InvalidValueException.
        boolean valid = parts[0].toLowerCase().contains("ok");

        if(!valid)
            throw new InvalidValueException("Invalid value resulted in response " + message);

        if(m_parsedMessageReceiver != null)
        {
            // Only the text between the first and second colons is delivered; anything after a
            // further colon is dropped.
            m_parsedMessageReceiver.received(parts[1].trim());
        }
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<String> parsedMessageReceiver)
    {
        m_parsedMessageReceiver = parsedMessageReceiver;
    }

    class InvalidValueException extends MessageParseException
    {
        public InvalidValueException(final String message) { super(message); }
    }
}
