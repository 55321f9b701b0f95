package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's JSON serialization; hands on to fastjson.
 */
public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
