/*
 * Maps the four statistic periods of the average balance table to their stored code strings.
 */
package kd.tmc.ifm.enums;

/**
 * 平均余额表统计类型（filter_type）
 */
public enum DateTypeEnum {
    DAY("1"), MONTH("2"), SEASON("3"), YEAR("4");

    private final String value;

    DateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
