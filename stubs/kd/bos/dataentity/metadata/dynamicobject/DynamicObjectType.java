// Stand-in for the host platform's DynamicObjectType: an entity name and the registered properties' defaults.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType() {
        this(null);
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerProperty(String name, Class<?> type, Object defaultValue, boolean flag) {
        defaults.put(name, defaultValue);
    }

    /** Stand-in extra: the registered property names with their default values. */
    public Map<String, Object> getDefaultValues() {
        return defaults;
    }
}
