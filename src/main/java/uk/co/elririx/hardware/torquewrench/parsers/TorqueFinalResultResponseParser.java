/*
 * Parses a final torque result reply beginning "RE:F:" into a TorqueFinalResultResponse. It holds
 * peak torque and angle, plus torque status, angle status, reading number and overall outcome. The
 * body is read by position from a comma-separated list, and an optional "c" marker after the peak
 * torque shifts the later fields along by one. The result is logged and passed on only if a
 * receiver has been set.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.StringHelper;
import uk.co.elririx.hardware.torquewrench.models.TorqueFinalResultResponse;
import uk.co.elririx.hardware.torquewrench.models.TorqueResultResponse;

public class TorqueFinalResultResponseParser implements ITorqueWrenchMessageConsumer<TorqueFinalResultResponse>
{
    private static final String MESSAGE_START = "RE:F:";

    @Nullable
    private ParsedMessageReceiver<TorqueFinalResultResponse> m_receiver;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        // Any other prefix, including leading whitespace, gives an empty body, which fails the
        // field count below with NoBodyException.
        String body = getBody(message);

        body = body.trim();

        String[] datas = body.split(",");

        if(datas.length < 6)
            throw new NoBodyException();

        String peakTorque = datas[0].trim();

        String torqueStatusString = datas[1].trim();
        int nextDataIndex = 2;
        // For example, "RE:F:12.5,c,OK,90.0,OK,3,OK" reads the status "OK" after the marker, while
        // "RE:F:12.5,OK,90.0,NG,3,OK" has no marker and an angle status that is not OK. With the
        // marker, seven fields are read, so a six-field body that contains it ends in an index
        // exception.
        if(torqueStatusString.toLowerCase().equals("c"))
        {
            torqueStatusString = datas[nextDataIndex].trim();
            //get the next data portion
            nextDataIndex++;
        }


        String angleString = datas[nextDataIndex].trim();
        nextDataIndex++;

        String angleStatusString = datas[nextDataIndex].trim();
        nextDataIndex++;

        String readingNumberString = datas[nextDataIndex].trim();
        nextDataIndex++;

        String finalResultOkString = datas[nextDataIndex].trim();

        float peakT = Float.parseFloat(peakTorque);
        boolean torqueStatusOk = parseBool(torqueStatusString);
        float angle = Float.parseFloat(angleString);
        boolean angleStatusOk = parseBool(angleStatusString);
        int readingNumber = Integer.parseInt(readingNumberString);
        boolean finalOk = parseBool(finalResultOkString);

        TorqueResultResponse resultResponse = new TorqueResultResponse(peakT, angle);
        TorqueFinalResultResponse parsed = new TorqueFinalResultResponse(resultResponse, torqueStatusOk, angleStatusOk, readingNumber, finalOk);
        if(m_receiver != null)
        {
            BluetoothLogger.GetInstance().debug("TorqueFinalResultResponseParser", "Successfully parsed message " + message);
            m_receiver.received(parsed);
        }
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<TorqueFinalResultResponse> resultReceiver)
    {
        m_receiver = resultReceiver;
    }

    @NonNull
    private String getBody(@NonNull final String message)
    {
        if(message.startsWith(MESSAGE_START))
            return StringHelper.removeStart(MESSAGE_START, message);
        else
            return "";
    }

    private boolean parseBool(String input)
    {
        // Only the exact upper-case "OK" counts as success; every other status text is false.
        return input.trim().equals("OK");
    }
}
