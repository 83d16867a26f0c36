/*
 * Starts a live torque stream from the wrench with RE:2 and parses incoming data into
 * TorqueLiveStreamResponse objects through a TorqueLiveStreamParser. It also passes the error
 * handler to the parser, and it is Disposable, forwarding dispose and isDisposed to that parser.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.Disposable;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.TorqueLiveStreamResponse;
import uk.co.elririx.hardware.torquewrench.parsers.TorqueLiveStreamParser;

public class LiveStreamTransaction extends BaseTransaction<TorqueLiveStreamResponse> implements Disposable
{
    @NonNull
    private final TorqueLiveStreamParser m_messageConsumer = new TorqueLiveStreamParser();
    public LiveStreamTransaction(
        @NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<TorqueLiveStreamResponse> representationReceiveListener,
        @Nullable TorqueWrenchMessageListener.ErrorHandler errorHandler)
    {
        super(errorHandler);
        m_messageConsumer.setResultReceiver(representationReceiveListener);
        // The handler is stored both in the base class and on the parser, so errors raised while
        // parsing the stream can reach it; a null handler is passed through as given.
        m_messageConsumer.setErrorHandler(errorHandler);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<TorqueLiveStreamResponse> getResponseConsumer()
    {
        return m_messageConsumer;
    }

    @Override
    public void dispose()
    {
        m_messageConsumer.dispose();
    }

    @Override
    public boolean isDisposed()
    {
        return m_messageConsumer.isDisposed();
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        return "RE:2";
    }
}
