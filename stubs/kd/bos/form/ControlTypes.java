package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's control reader: the object of the class that "_Type_" names,
 * filled from the JSON.
 */
public class ControlTypes {
    private static final Map<String, Class<?>> types = Map.of("FormConfig", FormConfig.class, "FormRoot",
            FormRoot.class, "Control", Control.class, "BinderMap", BinderMap.class);

    /**
     * Null when the JSON names no known type.
     */
    public static Object fromJsonString(String json) {
        JSONObject map = JSON.parseObject(json);
        Class<?> type = map == null ? null : types.get(map.getString("_Type_"));
        return type == null ? null : map.toJavaObject(type);
    }

    public static Object fromJsonStringToObj(String json) {
        Object obj = fromJsonString(json);
        if (obj == null) {
            throw new IllegalArgumentException("No known control type: " + json);
        }
        return obj;
    }
}
