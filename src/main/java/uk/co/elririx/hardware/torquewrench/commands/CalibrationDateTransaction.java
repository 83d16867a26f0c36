/*
 * Describes the calibration-date exchange with the wrench. The request text is always CD, and
 * replies go to a CalibrationDateParser created for this transaction, which delivers its results
 * to the receiver passed in.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.CalibrationDate;
import uk.co.elririx.hardware.torquewrench.parsers.CalibrationDateParser;

public class CalibrationDateTransaction
    extends BaseTransaction<CalibrationDate>
{
    @NonNull
    private final ITorqueWrenchMessageConsumer<CalibrationDate> m_consumer = new CalibrationDateParser();
    public CalibrationDateTransaction(@NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<CalibrationDate> messageReceiver, @Nullable TorqueWrenchMessageListener.ErrorHandler handler)
    {
        super(handler);
        // The receiver is attached at construction, so the parser already has its destination
        // before getResponseConsumer can hand it out for replies.
        m_consumer.setResultReceiver(messageReceiver);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<CalibrationDate> getResponseConsumer()
    {
        return m_consumer;
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        return "CD";
    }
}
