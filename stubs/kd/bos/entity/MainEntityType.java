package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform's main entity type.
 */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(Map<String, Object> map) {
        super(map);
    }

    /**
     * A type of the same name holding only the named properties.
     */
    public DynamicObjectType getSubEntityType(Collection<String> properties) {
        ArrayList<String> names = new ArrayList<>(getProperties());
        names.retainAll(properties);
        return new DynamicObjectType(getName(), names);
    }
}
