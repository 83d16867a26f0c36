/*
 * Immutable tightening target made of a unit, a snug torque, an angle target, a final torque, an
 * audit flag and a reading count. All six are fixed in the constructor, read through getters and
 * listed one per line by toString.
 */
package uk.co.elririx.hardware.torquewrench.models;

import androidx.annotation.NonNull;

public final class TorqueTarget
{
    @NonNull
    private final Unit m_unit;
    private final float m_snugTorque;
    private final float m_angleTarget;
    private final float m_finalTorque;
    private final boolean m_auditMode;
    private final int m_numberOfReadings;

    /**
     * No value is checked, so a zero or negative reading count or torque is stored as it is.
     */
    public TorqueTarget(
            @NonNull Unit unit,
            float snugTorque,
            float angleTarget,
            float finalTorque,
            boolean auditMode,
            int numberOfReadings)
    {
        m_unit = unit;
        m_snugTorque = snugTorque;
        m_angleTarget = angleTarget;
        m_finalTorque = finalTorque;
        m_auditMode = auditMode;
        m_numberOfReadings = numberOfReadings;
    }

    /**
     * This getter carries no NonNull annotation but returns the same reference the constructor
     * required to be non-null.
     */
    public Unit getUnit()
    {
        return m_unit;
    }

    public float getSnugTorqueValue()
    {
        return m_snugTorque;
    }

    public float getAngleTargetValue()
    {
        return m_angleTarget;
    }

    public float getFinalTorqueValue()
    {
        return m_finalTorque;
    }

    public boolean isInAuditMode()
    {
        return m_auditMode;
    }

    public int getNumberOfReadings()
    {
        return m_numberOfReadings;
    }

    @Override
    public String toString()
    {
        // Unit does not override toString, so this prints the constant name, e.g. NEWTON_METER,
        // and not the unit symbol that Unit keeps private.
        String message = "Unit: " + m_unit.toString() + "\n";
        message = message + "Snug torque: " + String.valueOf(m_snugTorque) + "\n";
        message = message + "Angle target: " + String.valueOf(m_angleTarget) + "\n";
        message = message + "Final torque: " + String.valueOf(m_finalTorque) + "\n";
        message = message + "Audit mode: " + String.valueOf(m_auditMode) + "\n";
        message = message + "Number of readings: " + String.valueOf(m_numberOfReadings) + "\n";
        return message;
    }
}
