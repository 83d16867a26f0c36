/*
 * Asks the wrench to step its current torque target forward or back. The chosen direction is fixed
 * into the request text at construction, and the reply is parsed by a TargetResponseParser whose
 * TorqueTarget results go to the supplied receiver.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.parsers.TargetResponseParser;

public class ChangeTargetTransaction
    extends BaseTransaction<TorqueTarget>
{
    private final String m_requestString;
    private final ITorqueWrenchMessageConsumer<TorqueTarget> m_consumer;

    public ChangeTargetTransaction(
        ChangeTargetDirection direction,
        @NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueTarget> representationReceiveListener,
        @NonNull TorqueWrenchMessageListener.ErrorHandler handler)
    {
        super(handler);
        // NEXT gives TR:N and PREVIOUS gives TR:P; the default branch also gives TR:N, so the
        // final request field is assigned on every path through the switch.
        switch (direction)
        {
            case NEXT:
                m_requestString = "TR:N";
                break;
            case PREVIOUS:
                m_requestString = "TR:P";
                break;
            default:
                m_requestString = "TR:N";
        }
        m_consumer = new TargetResponseParser();
        m_consumer.setResultReceiver(representationReceiveListener);
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        return m_requestString;
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<TorqueTarget> getResponseConsumer()
    {
        return m_consumer;
    }

    public enum ChangeTargetDirection
    {
        NEXT, PREVIOUS
    }
}
