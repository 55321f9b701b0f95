package kd.bos.metadata.dao;

/**
 * Stand-in for the host platform's metadata tree node: a design row's id, parent id, data and
 * version.
 */
public class MetadataNode implements Cloneable {
    private final String id;
    private String parentId;
    private final String data;
    private String version;

    /**
     * The flag marks a template node, which the stand-in's reader treats like any other.
     */
    public MetadataNode(String id, String parentId, String data, boolean template) {
        this.id = id;
        this.parentId = parentId;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
