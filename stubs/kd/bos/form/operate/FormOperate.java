package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's form operation: its type, key and name.
 */
public class FormOperate {
    private String type;
    private String key;
    private LocaleString name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
