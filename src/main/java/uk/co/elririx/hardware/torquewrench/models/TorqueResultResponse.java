/*
 * Immutable pair of a torque float and an angle float, read back through getters and printed on
 * two lines.
 */
package uk.co.elririx.hardware.torquewrench.models;

public final class TorqueResultResponse
{
    private final float m_torque;
    private final float m_angle;

    public TorqueResultResponse(float torque, float angle)
    {
        m_torque = torque;
        m_angle = angle;
    }

    public float getTorque()
    {
        return m_torque;
    }

    public float getAngle()
    {
        return m_angle;
    }

    @Override
    public String toString()
    {
        // String.valueOf uses Java's float formatting, so 12f prints as 12.0, and there is no
        // trailing newline.
        String message = "Torque: " + String.valueOf(m_torque);
        message = message + "\n" + "Angle: " + String.valueOf(m_angle);
        return message;
    }
}
