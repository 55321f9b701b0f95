package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the host platform's app menu info.
 */
public class AppMenuInfo {
    private String id;
    private String formId;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
