/*
 * Parses a torque-target reply, prefixed "RE:T:" or "OK:", into a TorqueTarget. Its body is a
 * comma-separated list of key and value fields, found by key rather than by position. The final
 * torque (TRQ) is the only required field: a missing or unparseable value there throws. Snug
 * torque, angle, audit mode and reading count fall back to zero or false, and an unusable unit
 * code becomes Unit.UNKNOWN. The result is logged and passed on only when a receiver has been set.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.cpbluetoothandroid.logging.BluetoothLogger;
import uk.co.elririx.cpbluetoothandroid.logging.IBluetoothDebugLog;
import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.StringHelper;
import uk.co.elririx.hardware.torquewrench.models.TorqueTarget;
import uk.co.elririx.hardware.torquewrench.models.Unit;

public class TargetResponseParser implements ITorqueWrenchMessageConsumer<TorqueTarget>
{
    private static final String MESSAGE_START = "OK:";
    private static final String MESSAGE_ALTERNATIVE_START = "RE:T:";

    private static final String UNIT_KEY = "UNT";
    private static final String SNUG_TORQUE_KEY = "SNG";
    private static final String ANGLE_TARGET_KEY = "ANG";
    private static final String FINAL_TORQUE_TARGET_KEY = "TRQ";
    private static final String AUDIT_MODE_KEY = "ADT";
    private static final String NUM_READINGS_KEY = "NUM";

    @Nullable
    private ParsedMessageReceiver<TorqueTarget> m_receiver;

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        getLogger().debug(getTag(), "Parsing message " + message);
        // Prefixes are matched on the raw message before trimming, so leading whitespace makes
        // getBody return "" and consume throws NoBodyException.
        String body = getBody(message);

        body = body.trim();

        if(body.isEmpty())
            throw new NoBodyException();

        // Fields are not trimmed, so a field with a leading space, such as " SNG:5", fails
        // getValue's startsWith test and is not found.
        String[] datas = body.split(",");

        // For "OK:UNT:1,TRQ:25.0,SNG:5.0", the unit comes from code 1, the final target is 25.0
        // and snug is 5.0, while angle, audit mode and reading count stay 0, false and 0.
        Unit unit = getUnit(datas);

        float finalTorqueTarget = getFloat(FINAL_TORQUE_TARGET_KEY, datas);

        float snugTorqueTarget = 0;
        try
        {
            snugTorqueTarget = getFloat(SNUG_TORQUE_KEY, datas);
        }
        catch (Exception e)
        {
        }

        float angleTarget = 0;
        try
        {
            angleTarget = getFloat(ANGLE_TARGET_KEY, datas);
        }
        catch (Exception e)
        {
        }

        boolean auditMode = false;
        try
        {
            // Only an audit value of exactly 1 turns audit mode on.
            auditMode = getInt(AUDIT_MODE_KEY, datas) == 1;
        }
        catch (Exception e)
        {
        }

        int numReadings = 0;
        try
        {
            numReadings = getInt(NUM_READINGS_KEY, datas);
        }
        catch (Exception e)
        {
        }

        TorqueTarget parsed = new TorqueTarget(unit, snugTorqueTarget, angleTarget, finalTorqueTarget, auditMode, numReadings);
        if(m_receiver != null)
        {
            getLogger().debug("TargetResponseParser", "Successfully parsed message " + message);
            m_receiver.received(parsed);
        }
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<TorqueTarget> resultReceiver)
    {
        m_receiver = resultReceiver;
    }

    @NonNull
    private String getBody(@NonNull final String message)
    {
        if(message.startsWith(MESSAGE_ALTERNATIVE_START))
            return StringHelper.removeStart(MESSAGE_ALTERNATIVE_START, message);
        else if(message.startsWith(MESSAGE_START))
            return StringHelper.removeStart(MESSAGE_START, message);
        else
            return "";
    }


    /**
     * Returns the text of the first field that starts with the key, minus the key and one colon.
     * "TRQ:25" and "TRQ25" both give "25", a bare "TRQ" gives "", and "TRQ:" gives ":", which then
     * fails to parse. null means no field starts with the key.
     */
    @Nullable
    private String getValue(String key, String[] datas)
    {
        for (String data : datas)
        {
            if(data.startsWith(key))
            {
                String value = data.substring(key.length(), data.length());
                if(value.startsWith(":") && value.length() > 1)
                    return value.substring(1);
                else
                    return value;
            }
        }

        return null;
    }

    @NonNull
    private Unit getUnit(String[] datas)
    {


        try
        {
            int val = getInt(UNIT_KEY, datas);
            return Unit.FromCode(val);
        }
        catch (Exception e)
        {
            return Unit.UNKNOWN;
        }
    }

    /**
     * getInt and getFloat turn a missing or empty value into NoValueException and a malformed one
     * into NumberFormatException; callers decide which of these are fatal.
     */
    private int getInt(String key, String[] datas) throws NumberFormatException, NoValueException
    {
        String value = getValue(key, datas);
        if(value == null || value.isEmpty())
            throw new NoValueException(key);
        return Integer.parseInt(value.trim());
    }

    private float getFloat(String key, String[] datas) throws NumberFormatException, NoValueException
    {
        String value = getValue(key, datas);
        if(value == null || value.isEmpty())
            throw new NoValueException(key);
        return Float.parseFloat(value.trim());
    }

    class NoValueException extends Exception
    {
        NoValueException(String valueName)
        {
            super("Null value for property " + valueName);
        }
    }

    private String getTag()
    {
        return this.getClass().getSimpleName();
    }

    private IBluetoothDebugLog getLogger()
    {
        return BluetoothLogger.GetInstance();
    }
}
