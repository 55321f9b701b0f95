package kd.bos.entity.botp.runtime;

/**
 * Stand-in for the host platform's table define: an entity's table id.
 */
public class TableDefine {
    private String entityNumber;
    private String entityKey;
    private long tableId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public long getTableId() {
        return tableId;
    }

    public void setTableId(long tableId) {
        this.tableId = tableId;
    }
}
