package kd.bos.db;

/**
 * Stand-in for the host platform's database route. Every route goes to the one database of the
 * DB stand-in.
 */
public class DBRoute {
    public static final DBRoute meta = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
