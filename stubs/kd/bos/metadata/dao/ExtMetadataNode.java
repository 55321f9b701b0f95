package kd.bos.metadata.dao;

/**
 * Stand-in for the host platform's extension node: a design row of a master, with its ISV, biz
 * app and dev type.
 */
public class ExtMetadataNode extends MetadataNode {
    private final String masterId;
    private String isv;
    private String bizappId;
    private String devType;

    public ExtMetadataNode(String masterId, String id, String parentId, String data) {
        super(id, parentId, data, false);
        this.masterId = masterId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    @Override
    public ExtMetadataNode clone() {
        try {
            return (ExtMetadataNode) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
