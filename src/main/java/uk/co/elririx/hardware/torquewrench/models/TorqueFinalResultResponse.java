/*
 * Wraps a torque-and-angle result together with four extra values: pass flags for torque and
 * angle, a reading number and a last-reading flag. Torque and angle are not stored here but are
 * read on demand from the wrapped TorqueResultResponse. toString prints the four values first and
 * then the nested result's own text.
 */
package uk.co.elririx.hardware.torquewrench.models;

import androidx.annotation.NonNull;

public final class TorqueFinalResultResponse
{
    /**
     * This field is non-null by contract, and getTorque, getAngle and toString all dereference it
     * without a check.
     */
    @NonNull
    private final TorqueResultResponse m_torqueResultResponse;
    private final boolean m_isTorqueOk;
    private final boolean m_isAngleOk;
    private final int m_readingNumber;
    private final boolean m_isLastReading;

    public TorqueFinalResultResponse(
            @NonNull TorqueResultResponse torqueResultResponse,
            boolean isTorqueOk,
            boolean isAngleOk,
            int readingNumber,
            boolean isLastReading)
    {
        m_torqueResultResponse = torqueResultResponse;
        m_isTorqueOk = isTorqueOk;
        m_isAngleOk = isAngleOk;
        m_readingNumber = readingNumber;
        m_isLastReading = isLastReading;
    }

    public boolean isTorqueOk()
    {
        return m_isTorqueOk;
    }

    public boolean isAngleOk()
    {
        return m_isAngleOk;
    }

    public int getReadingNumber()
    {
        return m_readingNumber;
    }

    public boolean isLastReading()
    {
        return m_isLastReading;
    }

    public float getTorque()
    {
        return m_torqueResultResponse.getTorque();
    }

    public float getAngle()
    {
        return m_torqueResultResponse.getAngle();
    }

    @Override
    public String toString()
    {
        String message = "Torque is ok: " + String.valueOf(m_isTorqueOk) + "\n";
        message = message + "Angle is ok: " + String.valueOf(m_isAngleOk) + "\n";
        message = message + "Reading number: " + String.valueOf(m_readingNumber) + "\n";
        message = message + "Is last reading: " + String.valueOf(m_isLastReading) + "\n";
        // The nested toString itself spans two lines, so the whole message has six lines, each
        // ending in a newline.
        message = message + "Toirque result: " + m_torqueResultResponse.toString() + "\n";

        return message;
    }
}
