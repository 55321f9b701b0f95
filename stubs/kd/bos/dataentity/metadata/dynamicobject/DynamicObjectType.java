package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's dynamic object type: a name and its property names, read from
 * the entity JSON ("Name", and the "Name" of each entry of "Props").
 */
public class DynamicObjectType {
    private final String name;
    private final List<String> properties;

    public DynamicObjectType(String name, List<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public DynamicObjectType(Map<String, Object> map) {
        this((String) map.get("Name"), new ArrayList<>());
        List<Map<String, Object>> props = (List<Map<String, Object>>) map.get("Props");
        if (props != null) {
            props.forEach(prop -> properties.add((String) prop.get("Name")));
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getProperties() {
        return properties;
    }
}
