// Stand-in for the host platform's MetadataServiceHelper.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return EntityStore.type(entity);
    }
}
