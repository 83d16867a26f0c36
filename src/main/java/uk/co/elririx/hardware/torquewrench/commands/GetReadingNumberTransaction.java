/*
 * Sends TR:# to the wrench and turns the reply into a GetReadingNumberResponse using a
 * GetReadingNumberResponseParser made for this transaction, with the parsed result forwarded to
 * the receiver given at construction.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.GetReadingNumberResponse;
import uk.co.elririx.hardware.torquewrench.parsers.GetReadingNumberResponseParser;

public class GetReadingNumberTransaction extends BaseTransaction<GetReadingNumberResponse> {

    /**
     * Each transaction owns its own parser instance, so the receiver set on one transaction never
     * receives another transaction's replies.
     */
    private ITorqueWrenchMessageConsumer<GetReadingNumberResponse> m_consumer = new GetReadingNumberResponseParser();

    public GetReadingNumberTransaction(@NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<GetReadingNumberResponse> representationReceiveListener, @Nullable TorqueWrenchMessageListener.ErrorHandler handler){
        super(handler);
        this.m_consumer.setResultReceiver(representationReceiveListener);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<GetReadingNumberResponse> getResponseConsumer() {
        return m_consumer;
    }

    @NonNull
    @Override
    public String getRequestString() {
        return "TR:#";
    }
}
