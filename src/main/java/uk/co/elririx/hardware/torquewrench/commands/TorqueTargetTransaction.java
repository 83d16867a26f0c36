/*
 * Builds the command that loads a full torque target onto the wrench and parses the reply into a
 * TorqueTarget through a TargetResponseParser. The request is a single comma-separated line of
 * tagged fields (unit, snug torque, angle, final torque, audit flag and reading count), each taken
 * from the TorqueTarget given at construction.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;

import java.util.Locale;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.parsers.TargetResponseParser;

/**
 Provides a transaction to set a new current torque target to the hardware provided.
 */
public class TorqueTargetTransaction
    extends BaseTransaction<TorqueTarget>
{
    @NonNull
    private final TorqueTarget m_target;
    @NonNull
    private final ITorqueWrenchMessageConsumer<TorqueTarget> m_messageConsumer;

    public TorqueTargetTransaction(
        @NonNull TorqueTarget target,
        ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueTarget> messageReceiver,
        TorqueWrenchMessageListener.ErrorHandler errorHandler)
    {
        super(errorHandler);
        m_target = target;
        m_messageConsumer = new TargetResponseParser();
        m_messageConsumer.setResultReceiver(messageReceiver);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<TorqueTarget> getResponseConsumer()
    {
        return m_messageConsumer;
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        // For example, unit value 1, snug 10, angle 0, torque 45.5, audit on and 3 readings gives
        // TR:L:UNT1,SNG10.0,ANG0,TRQ45.5,ADT1,NUM3.
        String builder = "TR:L:UNT" + String.valueOf(m_target.getUnit().value()) +
            ",";
        builder += getValueCommand("SNG", m_target.getSnugTorqueValue()) +
            ",";
        builder += getValueCommand("ANG", m_target.getAngleTargetValue()) +
            ",";
        builder += getValueCommand("TRQ", m_target.getFinalTorqueValue()) +
            ",";
        builder += (m_target.isInAuditMode() ? "ADT1" : "ADT0") +
            ",";
        builder += "NUM" + String.valueOf(m_target.getNumberOfReadings());
        return builder;
    }

    private String getValueCommand(String command, float value)
    {
        // An exact zero is sent without a decimal part, as in ANG0; every other value, including
        // negatives, gets exactly one decimal place.
        if (value == 0.0)
        {
            return command + "0";
        }
        // Fields are comma separated, so the decimal point must not depend on the device locale
        return command + String.format(Locale.US, "%.1f", value);
    }
}
