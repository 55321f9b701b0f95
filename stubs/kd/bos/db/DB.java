package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's database access: real JDBC queries, every route to the one
 * database named by the system property sharemeta.jdbc.url, by default an in-memory H2 database
 * that lives as long as the JVM.
 */
public class DB {
    private static final String URL = System.getProperty("sharemeta.jdbc.url", "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1");

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return execute(sql, params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder builder, ResultSetHandler<T> handler) {
        return execute(builder.sql.toString(), builder.params.toArray(), handler);
    }

    private static <T> T execute(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = DriverManager.getConnection(URL); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof SqlParameter param) {
                    ps.setObject(i + 1, param.getValue(), param.getDbType());
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
