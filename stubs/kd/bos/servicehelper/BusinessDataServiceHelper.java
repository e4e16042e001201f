// Stand-in for the host platform's BusinessDataServiceHelper: whole records of the stand-in store (EntityStore);
// the select list is not needed, as the whole record is returned.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return EntityStore.byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.byId(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> found = EntityStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Unlike the platform, this stub reads the store directly and consults or fills no cache, so
     * it behaves exactly like loadSingle.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.byId(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
        return EntityStore.byId(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return EntityStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        EntityStore.find(entity, filters).forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }
}
