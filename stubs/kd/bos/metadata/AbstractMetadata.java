package kd.bos.metadata;

/**
 * Stand-in for the host platform's design metadata: its model type, id, biz app, ISV and dev type.
 */
public abstract class AbstractMetadata {
    private String modelType;
    private String id;
    private String bizappId;
    private String isv;
    private String devType;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }
}
