package kd.bos.form;

/**
 * Stand-in for the host platform's form config.
 */
public class FormConfig {
    private String entityTypeId;
    private String version;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
