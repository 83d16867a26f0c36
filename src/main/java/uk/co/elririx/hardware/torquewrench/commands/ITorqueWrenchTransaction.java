/*
 * Contract for one request and response exchange with the wrench: the text to send, the consumer
 * that parses replies into ResponseResult, and an error handler that may be null.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;

public interface ITorqueWrenchTransaction<ResponseResult>
{
    @NonNull
    String getRequestString();
    @NonNull
    ITorqueWrenchMessageConsumer<ResponseResult> getResponseConsumer();
    @Nullable
    TorqueWrenchMessageListener.ErrorHandler getErrorHandler();
}
