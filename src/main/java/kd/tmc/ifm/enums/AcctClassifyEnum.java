/*
 * Holds the account classification code that the reports use to select inner accounts among bank
 * account records.
 */
package kd.tmc.ifm.enums;

/**
 * 账户分类（bd_accountbanks.acctclassify）
 */
public enum AcctClassifyEnum {
    INNER_ACCOUNT("inner");

    private final String value;

    AcctClassifyEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
