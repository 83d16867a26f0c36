/*
 * Lists torque units with fixed integer codes 0 to 11, plus UNKNOWN with code -1, and resolves
 * either a code or a text symbol back to a constant. FromString first tries the text as an integer
 * and falls back to a case-insensitive symbol match. Both lookups scan values() and return UNKNOWN
 * when nothing matches.
 */
package uk.co.elririx.hardware.torquewrench.models;

/**
 * Enum of supported units.
 */
public enum Unit
{
    NEWTON_METER(0),
    DECI_NEWTON_METER(1),
    CENTI_NEWTON_METER(2),
    KILO_FORCE_METER(3),
    KILO_FORCE_CENTIMETER(4),
    GRAM_METER(5),
    POUND_FORCE_FOOT(6),
    POUND_FORCE_INCH(7),
    FOOT_POUND(8),
    INCH_POUND(9),
    OUNCE_FORCE_INCH(10),
    INCH_OUNCE(11),
    UNKNOWN(-1);

    private final int unitCode;

    public static Unit FromString(String unitValue)
    {
        try
        {
            // A parse failure, including null input, lands in the catch. A numeric string with no
            // known code returns UNKNOWN here without trying symbols, e.g. "12" gives UNKNOWN and
            // "-1" gives UNKNOWN through its own code.
            int code = Integer.parseInt(unitValue);
            return FromCode(code);
        }
        catch (Exception e)
        {
            // Not a numeric code; fall back to matching the unit symbol
        }

        return FromStringValue(unitValue);
    }

    public static Unit FromCode(int unitCode)
    {
        for (Unit unit : Unit.values())
        {
            if (unit.value() == unitCode)
            {
                return unit;
            }
        }

        return Unit.UNKNOWN;
    }

    private static Unit FromStringValue(String unitValue)
    {
        for (Unit unit : Unit.values())
        {
            // Matching ignores case, so "n.M" finds NEWTON_METER, and "Unknown" matches UNKNOWN
            // through the default branch of stringValue.
            if (unit.stringValue().equalsIgnoreCase(unitValue))
            {
                return unit;
            }
        }

        return Unit.UNKNOWN;
    }

    Unit(int unitCode)
    {
        this.unitCode = unitCode;
    }

    public int value()
    {
        return unitCode;
    }

    private String stringValue()
    {
        switch (this)
        {
            case NEWTON_METER:
                return "N.m";
            case DECI_NEWTON_METER:
                return "dN.m";
            case CENTI_NEWTON_METER:
                return "cN.m";
            case KILO_FORCE_METER:
                return "kgf.m";
            case KILO_FORCE_CENTIMETER:
                return "kgf.cm";
            case GRAM_METER:
                return "gf.m";
            case POUND_FORCE_FOOT:
                return "lbf.ft";
            case POUND_FORCE_INCH:
                return "lbf.in";
            case FOOT_POUND:
                return "ft.lb";
            case INCH_POUND:
                return "in.lb";
            case OUNCE_FORCE_INCH:
                return "oz.fin";
            case INCH_OUNCE:
                return "in.oz";
            default:
                return "Unknown";
        }
    }
}
