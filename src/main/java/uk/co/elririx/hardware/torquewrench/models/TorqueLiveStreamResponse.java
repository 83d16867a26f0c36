/*
 * Holds one of two kinds of message, either an intermediate torque result or a final result,
 * chosen by which constructor is called. The other field is set to null, so callers test the
 * getters for null to tell the two cases apart.
 */
package uk.co.elririx.hardware.torquewrench.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TorqueLiveStreamResponse
{
    @Nullable
    private final TorqueResultResponse m_torqueLiveData;

    @Nullable
    private final TorqueFinalResultResponse m_finalResponse;

    public TorqueLiveStreamResponse(@NonNull TorqueResultResponse torqueResultResponse)
    {
        m_torqueLiveData = torqueResultResponse;
        m_finalResponse = null;
    }

    public TorqueLiveStreamResponse(@NonNull TorqueFinalResultResponse finalResponse)
    {
        m_torqueLiveData = null;
        m_finalResponse = finalResponse;
    }

    @Nullable
    public TorqueResultResponse getTorqueLiveData()
    {
        return m_torqueLiveData;
    }

    @Nullable
    public TorqueFinalResultResponse getFinalResponse()
    {
        return m_finalResponse;
    }

    @Override
    public String toString()
    {
        String message = "Torque live data: ";
        // An empty slot prints as the text null, so the output always has one section for each
        // slot.
        message += m_torqueLiveData != null ? m_torqueLiveData.toString() : "null";
        message += "\n";
        message += "Final response: ";
        message += m_finalResponse != null ? m_finalResponse.toString(): "null";
        message += "\n";

        return message;
    }
}
