/*
 * Runs both sharing providers end to end against an in-memory H2 meta database. It loads the
 * schema and the example rows, fills the request context, builds an entity provider and a form
 * provider, and prints an entity type, a form config and the menus of app demo. The database is
 * filled and the context set before either provider is asked anything.
 */
package kd.bos.sharemeta.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.EntityMetadataShareProvider;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataShareProvider;

/**
 * Does the host's part: a request context, the meta database with the schema and a few rows,
 * and the two providers built as the host builds them. Prints what some of their jobs return.
 */
public class ShareMetaExample {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection below is
     * closed.
     */
    private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        System.setProperty("sharemeta.jdbc.url", URL);
        try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:/meta-schema.sql'");
            // This script is read from the working directory, unlike the schema on the classpath,
            // and it runs second because its rows need the schema's tables.
            st.execute("RUNSCRIPT FROM 'example/example-data.sql' CHARSET 'UTF-8'");
        }
        RequestContext context = RequestContext.get();
        context.setAccountId("1001");
        context.setTenantId("demo_tenant");
        context.setCurrUserId(1L);

        EntityMetadataShareProvider entityProvider = new EntityMetadataShareProvider();
        FormMetadataShareProvider formProvider = new FormMetadataShareProvider();

        MainEntityType entityType = entityProvider.getDataEntityType("demo_material");
        System.out.println("entity type " + entityType.getName() + ": " + entityType.getProperties());
        FormConfig config = formProvider.getFormConfig("demo_material");
        System.out.println("form config of demo_material: entity " + config.getEntityTypeId() + ", version "
                + config.getVersion());
        for (AppMenuInfo menu : entityProvider.getAppMenusInfoByAppId("demo")) {
            System.out.println("menu " + menu.getId() + " (" + menu.getFormId() + "): " + menu.getName());
        }
    }
}
