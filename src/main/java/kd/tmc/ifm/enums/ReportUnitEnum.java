/*
 * Pairs each amount unit key a report can choose with the divisor, kept as a decimal string, that
 * amounts are scaled by for display.
 */
package kd.tmc.ifm.enums;

/**
 * 报表金额单位：单位标识及其除数
 */
public enum ReportUnitEnum {
    ORIGINAL("Original", "1"),
    THOUSAND("Thousand", "1000"),
    TEN_THOUSAND("TenThousand", "10000"),
    MILLION("Million", "1000000"),
    BILLION("Billion", "100000000");

    private final String unitKey;
    private final String value;

    ReportUnitEnum(String unitKey, String value) {
        this.unitKey = unitKey;
        this.value = value;
    }

    /** The divisor of a unit key; an unknown key divides by 1. */
    public static String getValueByUnitKey(String unitKey) {
        for (ReportUnitEnum unit : values()) {
            if (unit.unitKey.equals(unitKey)) {
                return unit.value;
            }
        }
        // A null key also ends up here, because equals(null) is false for every unit, so callers
        // always get a divisor of 1.
        return ORIGINAL.value;
    }
}
