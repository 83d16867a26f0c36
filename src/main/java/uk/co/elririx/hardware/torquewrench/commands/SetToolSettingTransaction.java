/*
 * Changes one tool setting on the wrench. A SetToolCommand pairs a ToolSettings key with a
 * parameter string and builds the request text, and a SetToolSettingResponseParser parses the
 * reply into a String that goes to the given receiver.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.parsers.SetToolSettingResponseParser;

public class SetToolSettingTransaction extends BaseTransaction<String>{

    @NonNull
    private final ITorqueWrenchMessageConsumer<String> m_consumer = new SetToolSettingResponseParser();
    @NonNull
    private final SetToolCommand m_command;

    public SetToolSettingTransaction(
            @NonNull SetToolCommand command,
            @NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<String> messageReceiver,
            @Nullable TorqueWrenchMessageListener.ErrorHandler errorHandler) {
        super(errorHandler);
        this.m_consumer.setResultReceiver(messageReceiver);
        this.m_command = command;
    }


    @NonNull
    @Override
    public String getRequestString() {
        return m_command.request();
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<String> getResponseConsumer() {
        return m_consumer;
    }

    /**
     * Immutable pair of a key and a raw parameter; the parameter is inserted into the request
     * exactly as given, with no escaping or validation.
     */
    public static class SetToolCommand {
        @NonNull
        private final ToolSettings.Key key;
        @NonNull
        private final String parameter;

        public SetToolCommand(@NonNull ToolSettings.Key key, @NonNull String parameter) {
            this.key = key;
            this.parameter = parameter;
        }

        public String request() {
           return "SC:" + key.getKey()
                    + ":" + parameter;
        }
    }
}
