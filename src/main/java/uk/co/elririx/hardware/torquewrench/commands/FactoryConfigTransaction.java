/*
 * Requests the wrench's factory configuration with the fixed text RS and parses the reply into a
 * FactoryConfig through a FactoryConfigParser owned by this transaction.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.FactoryConfig;
import uk.co.elririx.hardware.torquewrench.parsers.FactoryConfigParser;

public class FactoryConfigTransaction extends BaseTransaction<FactoryConfig>
{
    @NonNull
    private final ITorqueWrenchMessageConsumer<FactoryConfig> m_messageConsumer = new FactoryConfigParser();

    public FactoryConfigTransaction(@NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<FactoryConfig> representationReceiveListener, @Nullable TorqueWrenchMessageListener.ErrorHandler handler)
    {
        super(handler);
        // Each FactoryConfig the parser produces goes straight to the caller's listener; the error
        // handler is only stored in the base class and is not given to the parser.
        m_messageConsumer.setResultReceiver(representationReceiveListener);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<FactoryConfig> getResponseConsumer()
    {
        return m_messageConsumer;
    }

    @NonNull
    @Override
    public String getRequestString()
    {
        return "RS";
    }
}
