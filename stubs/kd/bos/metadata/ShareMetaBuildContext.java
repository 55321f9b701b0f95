package kd.bos.metadata;

/**
 * Stand-in for the host platform's build context of one extension branch.
 */
public class ShareMetaBuildContext {
    private String id;
    private String lastId;
    private String extAppId;
    private String isv;
    private String devType;

    public void setId(String id) {
        this.id = id;
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public void setExtAppId(String extAppId) {
        this.extAppId = extAppId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }
}
