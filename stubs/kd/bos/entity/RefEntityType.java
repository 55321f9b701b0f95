package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's reference entity type, with a type for each entry of
 * "RefPropTypes".
 */
public class RefEntityType extends DynamicObjectType {
    private final List<DynamicObjectType> refPropTypes = new ArrayList<>();

    public RefEntityType(Map<String, Object> map) {
        super(map);
        List<Map<String, Object>> types = (List<Map<String, Object>>) map.get("RefPropTypes");
        if (types != null) {
            types.forEach(type -> refPropTypes.add(new DynamicObjectType(type)));
        }
    }

    public List<DynamicObjectType> getRefPropTypes() {
        return refPropTypes;
    }
}
