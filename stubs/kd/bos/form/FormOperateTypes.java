package kd.bos.form;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.operate.FormOperate;

/**
 * Stand-in for the host platform's form operation reader: a FormOperate with the map's type, key
 * and name.
 */
public class FormOperateTypes {
    public static FormOperate createFormOperate(Map<String, Object> map) {
        return new JSONObject(map).toJavaObject(FormOperate.class);
    }
}
