/*
 * Turns a trimmed date string into a Date, using the pattern for the date format given at
 * construction, and passes it to the receiver if one is set.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;

public class TorqueWrenchDateParser implements ITorqueWrenchMessageConsumer<Date>
{
    @Nullable
    private ParsedMessageReceiver<Date> m_parsedMessageReceiver;
    private final ToolSettings.TorqueWrenchDateFormat m_dateFormat;

    public TorqueWrenchDateParser(ToolSettings.TorqueWrenchDateFormat dateFormat)
    {
        m_dateFormat = dateFormat;
    }

    @SuppressWarnings({"RedundantThrows", "SpellCheckingInspection"})
    @Override
    public void consume(@NonNull String message) throws Throwable
    {
        message = message.trim();

        // A new SimpleDateFormat is built on each call, as instances of that class are not
        // thread-safe to share; Locale.US keeps the parsing the same whatever the device locale
        // is.
        SimpleDateFormat parser;

            switch (m_dateFormat)
            {
                case DDMMYY:
                    parser = new SimpleDateFormat("ddMMyy", Locale.US);
                    break;
                case MMDDYY:
                    parser = new SimpleDateFormat("MMddyy", Locale.US);
                    break;
                case YYMMDD:
                    parser = new SimpleDateFormat("yyMMdd", Locale.US);
                    break;
                case CalibrationDateFormat:
                    parser = new SimpleDateFormat("dd/MM/yy", Locale.US);
                    break;
                // Any other enum value falls back to the slash-separated day, month and two-digit
                // year.
                default:
                    parser = new SimpleDateFormat("dd/MM/yy", Locale.US);
            }

        // parse throws ParseException when the text does not match; it is lenient by default, so
        // with DDMMYY "320124" rolls day 32 of month 01 into month 02.
        Date date = parser.parse(message);

        if (m_parsedMessageReceiver != null)
        {
            m_parsedMessageReceiver.received(date);
        }
    }

    @Override
    public void setResultReceiver(@NonNull ParsedMessageReceiver<Date> receiver)
    {
        m_parsedMessageReceiver = receiver;
    }
}
