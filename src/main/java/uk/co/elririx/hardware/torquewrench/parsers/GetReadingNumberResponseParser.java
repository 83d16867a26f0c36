/*
 * Parses a reply carrying the current reading number and the total count into a
 * GetReadingNumberResponse and passes it straight to the receiver, so setResultReceiver has to be
 * called before consume.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.GetReadingNumberResponse;

/**
 * Expects "prefix:currentReading,totalReadings". For example, "OK:3,7" gives reading 3 of 7.
 */
public class GetReadingNumberResponseParser implements ITorqueWrenchMessageConsumer<GetReadingNumberResponse>
{
    private ParsedMessageReceiver<GetReadingNumberResponse> m_parsedMessageReceiver;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        // A reply without a colon gives NoBodyException and a body without a comma gives
        // BodyParseException. Fields after the second are ignored.
        String[] parts = message.trim().split(":");
        if (parts.length < 2)
            throw new NoBodyException();

        String[] datas = parts[1].split(",");
        if (datas.length < 2)
            throw new BodyParseException(message);

        String currentReading = datas[0];
        String totalReadings = datas[1];

        // The fields are not trimmed, so "OK:3, 7" fails here with NumberFormatException on " 7".
        int currentReadingNumber = Integer.parseInt(currentReading);
        int totalNumberOfReadings = Integer.parseInt(totalReadings);

        GetReadingNumberResponse parsed = new GetReadingNumberResponse(currentReadingNumber, totalNumberOfReadings);
        m_parsedMessageReceiver.received(parsed);
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<GetReadingNumberResponse> parsedMessageReceiver)
    {
        m_parsedMessageReceiver = parsedMessageReceiver;
    }
}
