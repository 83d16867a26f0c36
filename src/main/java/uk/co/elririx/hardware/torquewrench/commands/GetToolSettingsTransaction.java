/*
 * Reads the wrench's tool settings: the request is the fixed text RC, and the reply is parsed into
 * ToolSettings by a ToolSettingsParser that this transaction creates and owns.
 */
package uk.co.elririx.hardware.torquewrench.commands;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.TorqueWrenchMessageListener;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.parsers.ToolSettingsParser;

public class GetToolSettingsTransaction extends BaseTransaction<ToolSettings>{

    @NonNull
    private final ITorqueWrenchMessageConsumer<ToolSettings> m_consumer = new ToolSettingsParser();

    public GetToolSettingsTransaction(@NonNull ITorqueWrenchMessageConsumer.ParsedMessageReceiver<ToolSettings> representationReceiveListener, @Nullable TorqueWrenchMessageListener.ErrorHandler handler) {
        super(handler);
        // The listener is set here, before getResponseConsumer can be called, so the parser
        // already knows where to deliver the parsed ToolSettings.
        m_consumer.setResultReceiver(representationReceiveListener);
    }

    @NonNull
    @Override
    public ITorqueWrenchMessageConsumer<ToolSettings> getResponseConsumer() {
        return m_consumer;
    }

    @NonNull
    @Override
    public String getRequestString() {
        return "RC";
    }
}
