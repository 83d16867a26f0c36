/*
 * Shared base for the wrench transactions: it keeps the optional error handler passed at
 * construction and returns it unchanged, leaving request text and response consumers to each
 * subclass.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;

public abstract class BaseTransaction<T>
    implements ITorqueWrenchTransaction<T>
{
    @Nullable
    private final TorqueWrenchMessageListener.ErrorHandler m_errorHandler;

    BaseTransaction(@Nullable TorqueWrenchMessageListener.ErrorHandler handler)
    {
        m_errorHandler = handler;
    }

    @Nullable
    @Override
    public TorqueWrenchMessageListener.ErrorHandler getErrorHandler()
    {
        return m_errorHandler;
    }
}
