// Stand-in for the host platform's FilterItemInfo: one named value of a report's filter.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.servicehelper.EntityStore;

public class FilterItemInfo {
    private final String propName;
    private Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Date getDate() {
        return EntityStore.date(value);
    }

    public String getString() {
        return value == null ? null : value.toString();
    }
}
