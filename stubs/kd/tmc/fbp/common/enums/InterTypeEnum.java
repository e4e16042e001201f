// Stand-in for the shared treasury library's interest types of an interest detail.
package kd.tmc.fbp.common.enums;

public enum InterTypeEnum {
    normal, overdue
}
