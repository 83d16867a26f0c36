/*
 * Collects fragments of a multi-line tool-settings reply in a buffer and builds a ToolSettings
 * once at least 21 CRLF-separated lines have arrived and the newest fragment ends with CRLF. Each
 * setting is found by the key in parentheses before a line's first colon, not by line position.
 * Its value is then converted to a unit, number, flag, date format or lock status. The result goes
 * to the receiver, if one is set, and conversion failures propagate out of consume.
 */
package uk.co.elririx.hardware.torquewrench.parsers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uk.co.elririx.hardware.torquewrench.ITorqueWrenchMessageConsumer;
import uk.co.elririx.hardware.torquewrench.models.ToolSettings;
import uk.co.elririx.hardware.torquewrench.models.Unit;

public class ToolSettingsParser implements ITorqueWrenchMessageConsumer<ToolSettings>
{
    @Nullable
    private ParsedMessageReceiver<ToolSettings> m_parsedMessageReceiver;
    @NonNull
    private final StringBuilder m_buffer = new StringBuilder();

    @Override
    public void consume(@NonNull final String message) throws Throwable
    {
        m_buffer.append(message);
        String[] lines = m_buffer.toString().split("\r\n");

        // Fewer than 21 lines means the reply is still arriving, so the fragment stays buffered
        // and nothing is reported.
        if (lines.length < 21)
            return;

        if(message.endsWith("\r\n") == false)
            return;

        // A key that is absent yields "". getBool reads that as false and getUnit as Unit.UNKNOWN,
        // but getFloat, getInt and the enum lookups throw NumberFormatException on it.
        String unit = getLineWithKey(ToolSettings.Key.Units, lines);
        Unit unitCode = getUnit(unit);
        String highTorqueLimit = getLineWithKey(ToolSettings.Key.TorqueHighLimit, lines);
        String lowTorqueLimit = getLineWithKey(ToolSettings.Key.TorqueLowLimit, lines);
        String highAngleLimit = getLineWithKey(ToolSettings.Key.AngleHighLimit, lines);
        String lowAngleLimit = getLineWithKey(ToolSettings.Key.AngleLowLimit, lines);
        String sleepAfterTime = getLineWithKey(ToolSettings.Key.SleepAfter, lines);
        String angleDisplay = getLineWithKey(ToolSettings.Key.AngleDisplay, lines);
        String angleAndTorqueZeroEnabled = getLineWithKey(ToolSettings.Key.AutoZero, lines);
        // The argument order below must match the ToolSettings constructor.
        String activeFrom = getLineWithKey(ToolSettings.Key.ActiveFrom, lines);
        String vibrate = getLineWithKey(ToolSettings.Key.Vibrate, lines);
        String wirelessStatus = getLineWithKey(ToolSettings.Key.Wireless, lines);
        String nodeNumber = getLineWithKey(ToolSettings.Key.NodeNumber, lines);
        String autoReset = getLineWithKey(ToolSettings.Key.AutoReset, lines);
        String holdTime = getLineWithKey(ToolSettings.Key.HoldTime, lines);
        String mirrorDisplay = getLineWithKey(ToolSettings.Key.InverseDisplay, lines);
        String multiplierRatio = getLineWithKey(ToolSettings.Key.MultiplierRatio, lines);
        String completeDisplay = getLineWithKey(ToolSettings.Key.CompleteDisplay, lines);
        String warningsDisplay = getLineWithKey(ToolSettings.Key.WarningsDisplay, lines);
        String torqueCorrection = getLineWithKey(ToolSettings.Key.TorqueCrs, lines);
        String dateFormat = getLineWithKey(ToolSettings.Key.DateFormat, lines);
        String torqueLock = getLineWithKey(ToolSettings.Key.TorqueLock, lines);

        ToolSettings parsed = new ToolSettings
                (
                        unitCode,
                        getFloat(highTorqueLimit),
                        getFloat(lowTorqueLimit),
                        getFloat(highAngleLimit),
                        getFloat(lowAngleLimit),
                        getInt(sleepAfterTime),
                        getBool(angleDisplay),
                        getBool(angleAndTorqueZeroEnabled),
                        getFloat(activeFrom),
                        getBool(vibrate),
                        getBool(wirelessStatus),
                        getInt(nodeNumber),
                        getBool(autoReset),
                        getInt(holdTime),
                        getBool(mirrorDisplay),
                        getFloat(multiplierRatio),
                        getBool(completeDisplay),
                        getBool(warningsDisplay),
                        getFloat(torqueCorrection),
                        getDateFormat(dateFormat),
                        getToolLockStatus(torqueLock)
                );

        if (m_parsedMessageReceiver != null)
            m_parsedMessageReceiver.received(parsed);
    }

    @Override
    public void setResultReceiver(@NonNull final ParsedMessageReceiver<ToolSettings> parsedMessageReceiver)
    {
        m_parsedMessageReceiver = parsedMessageReceiver;
    }

    /**
     * Only the exact upper-case text "ON" is true; "on", "OFF" and an empty value are all false.
     */
    private boolean getBool(String settingLine)
    {
        String value = getValue(settingLine);
        return value.equals("ON");
    }

    private float getFloat(String settingLine)
    {
        String value = getValue(settingLine);
        return Float.parseFloat(value);
    }

    private int getInt(String settingLine)
    {
        String value = getValue(settingLine);
        return Integer.parseInt(value);
    }

    /**
     * Unit.FromString handles the text, and any exception it raises becomes Unit.UNKNOWN, so a bad
     * unit does not stop parsing.
     */
    private Unit getUnit(String settingLine) throws NumberFormatException
    {
        String value = getValue(settingLine);
        try
        {
            return Unit.FromString(value);
        }
        catch (Exception e)
        {
            return Unit.UNKNOWN;
        }
    }

    /**
     * The code is an index into the ToolLockStatus constants in declaration order. For example, 1
     * picks the second constant, and a code at or past the number of constants throws
     * BodyParseException.
     */
    private ToolSettings.ToolLockStatus getToolLockStatus(String settingLine) throws BodyParseException
    {
        int code = getInt(settingLine);
        ToolSettings.ToolLockStatus[] statuses = ToolSettings.ToolLockStatus.values();
        if(code >= statuses.length)
            throw new BodyParseException("Tool lock status is not valid " + settingLine);
        return statuses[code];
    }

    /**
     * The code is first checked by isValidToolSettingsDateFormat and then used as an index into
     * the TorqueWrenchDateFormat constants in declaration order, so reordering those constants
     * changes which format each code maps to.
     */
    private ToolSettings.TorqueWrenchDateFormat getDateFormat(String settingLine) throws BodyParseException
    {
        int code = getInt(settingLine);
        ToolSettings.TorqueWrenchDateFormat[] formats = ToolSettings.TorqueWrenchDateFormat.values();
        if(!ToolSettings.TorqueWrenchDateFormat.isValidToolSettingsDateFormat(code))
            throw new BodyParseException("TorqueWrench date format is not valid: " + settingLine);
        return formats[code];
    }

    /**
     * Expects lines shaped like "5 (KEY): value". The part before the first colon is split at "(",
     * the closing parenthesis is removed, and the key is compared ignoring case. The first
     * matching line is returned whole, or "" when none matches.
     */
    private String getLineWithKey(ToolSettings.Key key, String[] lines)
    {
        for (String line : lines)
        {
            String[] parts = line.split(":");
            if(parts.length < 2)
                continue;

            String numberAndKey = parts[0];

            String[] datas = numberAndKey.split("\\(");
            if(datas.length < 2)
                continue;

            String rawKey = datas[1].trim().replace(")", "");
            if(rawKey.equalsIgnoreCase(key.getKey()))
                return line;
        }
        return "";
    }

    /**
     * Only the trimmed text between the first and second colons is returned, so a value that
     * itself contains a colon is cut short.
     */
    private String getValue(String line)
    {
        String[] parts = line.split(":");
        if (parts.length < 2)
            return "";
        return parts[1].trim();
    }
}
