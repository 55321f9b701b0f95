package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in for the host platform's entity type reader: builds the type that "_Type_" names.
 */
public class EntityItemTypes {
    public static DynamicObjectType fromJsonString(String json) {
        return fromMap(SerializationUtils.fromJsonString(json, Map.class));
    }

    public static DynamicObjectType fromMap(Map<String, Object> map) {
        Object type = map.get("_Type_");
        if ("MainEntityType".equals(type)) {
            return new MainEntityType(map);
        }
        if ("RefEntityType".equals(type)) {
            return new RefEntityType(map);
        }
        throw new IllegalArgumentException("Unknown entity type: " + type);
    }
}
