/*
 * Base class for the tests. It loads the shipped schema into one H2 database that all tests share,
 * and gives each test a request for account a1 and user 1. After each test it clears the thread
 * cache and the system properties that tests set. Helpers run raw SQL, make gray-group table
 * copies and write runtime metadata rows.
 */
package kd.bos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.RuntimeMetaType;

/**
 * The meta database with the shipped schema, and one request per test: account a1, user 1.
 */
public abstract class MetaTestCase {
    private static final String URL = System.getProperty("sharemeta.jdbc.url", "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1");
    /**
     * This flag is static, so the schema runs once per JVM and rows written by one test remain for
     * later ones. For that reason each test uses its own numbers, such as e1 and e2.
     */
    private static boolean schemaLoaded;

    @BeforeEach
    void startRequest() {
        if (!schemaLoaded) {
            exec("RUNSCRIPT FROM 'classpath:/meta-schema.sql'");
            schemaLoaded = true;
        }
        RequestContext.get().setAccountId("a1");
        RequestContext.get().setCurrUserId(1);
    }

    @AfterEach
    void endRequest() {
        // Clearing here keeps a value cached during one test from answering reads in the next.
        ThreadCache.clear();
        System.clearProperty("appgroup");
        System.clearProperty("security.meta.guestwhitelist");
    }

    /**
     * Opens a fresh connection per call and runs the statements in the order given. Any
     * SQLException is rethrown as an unchecked IllegalStateException.
     */
    protected static void exec(String... sqls) {
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The copies of the tables that a gray group reads.
     */
    protected static void createGrayGroup(String group) {
        // Copies structure only. For group g1 this makes T_META_FORM_g1 and the other two copies,
        // and IF NOT EXISTS lets the call be repeated.
        for (String table : new String[] {"T_META_FORM", "T_META_FORMDESIGN", "t_meta_entitydesign"}) {
            exec("CREATE TABLE IF NOT EXISTS " + table + "_" + group + " AS SELECT * FROM " + table + " WITH NO DATA");
        }
    }

    /**
     * A row of T_META_FORM, T_META_ENTITY or one of their copies.
     */
    protected static void meta(String table, String number, String key, RuntimeMetaType type, String data) {
        // The type is stored as its short value, and each call opens its own connection.
        try (Connection con = DriverManager.getConnection(URL);
             PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (FNUMBER, FKEY, FTYPE, FDATA) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, number);
            ps.setString(2, key);
            ps.setShort(3, type.getValue());
            ps.setString(4, data);
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
