/*
 * Groups a tool's configuration into one immutable object with a public final field for each of
 * its 21 settings, plus three nested enums. Key maps each setting to a short text code,
 * ToolLockStatus names three lock states, and TorqueWrenchDateFormat lists date layouts and checks
 * whether an integer index is allowed for settings. The constructor takes all 21 values in field
 * order and stores them unchanged, so callers must pass every value positionally.
 */
package uk.co.elririx.hardware.torquewrench.models;

public class ToolSettings
{
    /**
     * Has one constant for each settings field, and getKey returns its two- or three-letter code,
     * e.g. TorqueHighLimit gives THL and Units gives UN.
     */
    public enum Key
    {
        Units,
        TorqueHighLimit,
        TorqueLowLimit,
        AngleHighLimit,
        AngleLowLimit,
        SleepAfter,
        AngleDisplay,
        AutoZero,
        ActiveFrom,
        Vibrate,
        Wireless,
        NodeNumber,
        AutoReset,
        HoldTime,
        InverseDisplay,
        MultiplierRatio,
        CompleteDisplay,
        WarningsDisplay,
        TorqueCrs,
        DateFormat,
        TorqueLock;

        public String getKey()
        {
            // Every declared constant has a case, so the default branch returns an empty string
            // only for a constant added without a matching case.
            switch (this)
            {
                case Units:
                    return "UN";
                case TorqueHighLimit:
                    return "THL";
                case TorqueLowLimit:
                    return "TLL";
                case AngleHighLimit:
                    return "AHL";
                case AngleLowLimit:
                    return "ALL";
                case SleepAfter:
                    return "SA";
                case AngleDisplay:
                    return "AD";
                case AutoZero:
                    return "AZ";
                case ActiveFrom:
                    return "AF";
                case Vibrate:
                    return "VB";
                case Wireless:
                    return "WL";
                case NodeNumber:
                    return "NN";
                case AutoReset:
                    return "AR";
                case HoldTime:
                    return "HT";
                case InverseDisplay:
                    return "ID";
                case MultiplierRatio:
                    return "MR";
                case CompleteDisplay:
                    return "CD";
                case WarningsDisplay:
                    return "WD";
                case TorqueCrs:
                    return "TC";
                case DateFormat:
                    return "DF";
                case TorqueLock:
                    return "TL";
                default:
                    return "";
            }
        }
    }

    public enum ToolLockStatus
    {
        UNLOCKED,
        RESTRICTED,
        LOCKED
    }

    /**
     * The first three constants have ordinals 0 to 2, and CalibrationDateFormat is last with
     * ordinal 3.
     */
    public enum TorqueWrenchDateFormat
    {
        DDMMYY,
        MMDDYY,
        YYMMDD,
        CalibrationDateFormat;

        /**
         * The bound is values().length - 1, which is 3, so 0, 1 and 2 return true and 3
         * (CalibrationDateFormat) or anything larger returns false. There is no lower bound, so a
         * negative value also returns true. The check depends on CalibrationDateFormat staying
         * last, because adding a constant after it would change which index is excluded.
         */
        public static boolean isValidToolSettingsDateFormat(int dateFormat)
        {
            return dateFormat < TorqueWrenchDateFormat.values().length - 1;
        }
    }

    /**
     * No field is range-checked, so limits, times and ratios hold whatever the caller passed, and
     * units may be Unit.UNKNOWN.
     */
    public final Unit units;
    public final float torqueHighLimit;
    public final float torqueLowLimit;
    public final float torqueAngleHighLimit;
    public final float torqueAngleLowLimit;
    public final int sleepAfterSeconds;
    public final boolean isAngleDisplayOn;
    public final boolean isAutoZeroOn;
    public final float activeFrom;
    public final boolean isVibrateOn;
    public final boolean isWirelessOn;
    public final int nodeNumber;
    public final boolean isAutoResetOn;
    public final int holdTimeSeconds;
    public final boolean isInverseDisplayOn;
    public final float multiplierRatio;
    public final boolean isCompleteDisplayOn;
    public final boolean isWarningsDisplayOn;
    public final float torqueCrs;
    /**
     * Typed as the full enum, so it can hold CalibrationDateFormat even though
     * isValidToolSettingsDateFormat rejects that index.
     */
    public final TorqueWrenchDateFormat dateFormat;
    public final ToolLockStatus toolLock;

    /**
     * Each argument goes into the field of the same name, with no validation or null checks on the
     * enum and Unit references.
     */
    public ToolSettings(Unit units,
                        float torqueHighLimit,
                        float torqueLowLimit,
                        float torqueAngleHighLimit,
                        float torqueAngleLowLimit,
                        int sleepAfterSeconds,
                        boolean isAngleDisplayOn,
                        boolean isAutoZeroOn,
                        float activeFrom,
                        boolean isVibrateOn,
                        boolean isWirelessOn,
                        int nodeNumber,
                        boolean isAutoResetOn,
                        int holdTimeSeconds,
                        boolean isInverseDisplayOn,
                        float multiplierRatio,
                        boolean isCompleteDisplayOn,
                        boolean isWarningsDisplayOn,
                        float torqueCrs,
                        TorqueWrenchDateFormat dateFormat,
                        ToolLockStatus toolLock)
    {
        this.units = units;
        this.torqueHighLimit = torqueHighLimit;
        this.torqueLowLimit = torqueLowLimit;
        this.torqueAngleHighLimit = torqueAngleHighLimit;
        this.torqueAngleLowLimit = torqueAngleLowLimit;
        this.sleepAfterSeconds = sleepAfterSeconds;
        this.isAngleDisplayOn = isAngleDisplayOn;
        this.isAutoZeroOn = isAutoZeroOn;
        this.activeFrom = activeFrom;
        this.isVibrateOn = isVibrateOn;
        this.isWirelessOn = isWirelessOn;
        this.nodeNumber = nodeNumber;
        this.isAutoResetOn = isAutoResetOn;
        this.holdTimeSeconds = holdTimeSeconds;
        this.isInverseDisplayOn = isInverseDisplayOn;
        this.multiplierRatio = multiplierRatio;
        this.isCompleteDisplayOn = isCompleteDisplayOn;
        this.isWarningsDisplayOn = isWarningsDisplayOn;
        this.torqueCrs = torqueCrs;
        this.dateFormat = dateFormat;
        this.toolLock = toolLock;
    }
}
