package kd.bos.dataentity;

/**
 * Stand-in for the host platform's SQL parameter: a named value with its java.sql.Types code,
 * bound by the DB stand-in in the order given.
 */
public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
