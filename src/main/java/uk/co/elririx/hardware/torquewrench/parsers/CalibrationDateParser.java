/*
 * Turns a calibration-date reply into a CalibrationDate. A dated reply is handed to a
 * TorqueWrenchDateParser fixed to the calibration date format, while an "uncalibrated" reply is
 * answered here with a null date. setResultReceiver must run before consume, because it is what
 * links the inner date parser's results to the caller.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;

public class CalibrationDateParser implements ITorqueWrenchMessageConsumer<CalibrationDate>
{
    @NonNull
    private final TorqueWrenchDateParser m_dateParser = new TorqueWrenchDateParser(ToolSettings.TorqueWrenchDateFormat.CalibrationDateFormat);
    @Nullable
    private ParsedMessageReceiver<CalibrationDate> m_resultReceiver;

    @Override
    public void consume(@NonNull String message) throws Throwable
    {
        // After the surrounding whitespace is trimmed, replace removes "OK:" wherever it appears,
        // not only at the start.
        String body = message.trim().replace("OK:", "");
        if(body.equalsIgnoreCase("uncalibrated") == false)
            m_dateParser.consume(body);
        else
            if(m_resultReceiver != null)
                {
                    m_resultReceiver.received(new CalibrationDate(null));
                }
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<CalibrationDate> resultReceiver)
    {
        m_dateParser.setResultReceiver(date -> resultReceiver.received(new CalibrationDate(date)));
        m_resultReceiver = resultReceiver;
    }
}
