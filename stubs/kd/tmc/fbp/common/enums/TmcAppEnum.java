// Stand-in for the shared treasury library's application ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    IFM("ifm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
