/*
 * Holds the deposit business type code for notice deposits, which both deposit bills and products
 * use.
 */
package kd.tmc.ifm.enums;

/**
 * 存款业务类型（ifm_deposit.busitype, 产品的 servicecategory）
 */
public enum ServiceCategoryEnum {
    NOTICE("notice");

    private final String value;

    ServiceCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
