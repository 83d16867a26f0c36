/*
 * Sends IDLE to the wrench and expects an OkResponse back, parsed by an IdleParser owned by this
 * transaction and delivered to the receiver passed to the constructor.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.OkResponse;
import uk.co.elririx.hardware.torquewrench.parsers.IdleParser;

public class IdleTransaction extends BaseTransaction<OkResponse>
{
    @NonNull
    private final ITorqueWrenchMessageConsumer<OkResponse> m_parser = new IdleParser();

    public IdleTransaction(@NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<OkResponse> representationReceiveListener, @Nullable TorqueWrenchMessageListener.ErrorHandler handler)
    {
        super(handler);
        m_parser.setResultReceiver(representationReceiveListener);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<OkResponse> getResponseConsumer()
    {
        return m_parser;
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        return "IDLE";
    }
}
