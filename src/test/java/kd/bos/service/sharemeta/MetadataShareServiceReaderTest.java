/*
 * Checks which table the runtime metadata reader takes a value from, with MetaTestCase helpers
 * seeding design rows through exec and runtime rows through meta. The tests cover gray-group
 * tables chosen by the appgroup property, extension fork tables, and the rebuild the reader makes
 * when a row is missing.
 */
package kd.bos.service.sharemeta;

import static kd.bos.entity.RuntimeMetaType.Control;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.MetaTestCase;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.RuntimeMetadataShareService;

class MetadataShareServiceReaderTest extends MetaTestCase {
    private final RuntimeMetadataShareService service = ServiceFactory.getService(RuntimeMetadataShareService.class);

    @Test
    void grayGroupReadsItsTableFirstAndRebuildsInDefaultGroup() {
        createGrayGroup("g1");
        exec("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER) VALUES ('ID2', 's2')");
        meta("T_META_FORM", "s2", "a", Control, "base a");
        meta("T_META_FORM", "s2", "b", Control, "base b");
        meta("T_META_FORM_g1", "s2", "b", Control, "gray b");
        // In group g1, key a has no row in T_META_FORM_g1 and comes from T_META_FORM, while key b
        // comes from the gray table.
        System.setProperty("appgroup", "g1");
        assertEquals("base a", service.loadFormRuntimeMeta("s2", Control.getValue(), "a"));
        assertEquals("gray b", service.loadFormRuntimeMeta("s2", Control.getValue(), "b"));
        // Form s2 exists but has no List row, giving an empty string; a number with no
        // T_META_FORMDESIGN row throws KDException instead.
        assertEquals("", service.loadFormRuntimeMeta("s2", RuntimeMetaType.List.getValue(), "List"));
        assertThrows(KDException.class, () -> service.loadFormRuntimeMeta("s2none", RuntimeMetaType.List.getValue(), "List"));
    }

    @Test
    void extensionAppReadsForkTableFirst() {
        // The fork row's last column, s3ext, matches the extension that T_META_BizAppConfig links
        // to s3app, the app of form s3; only key a has a fork row, so b falls back to the base
        // table.
        exec("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FBizAppId) VALUES ('ID3', 's3', 's3app')",
                "INSERT INTO T_META_BizAppConfig VALUES ('a1', 's3app', 's3ext')",
                "INSERT INTO T_META_FORM_fork VALUES ('s3', 'a', " + Control.getValue() + ", 'fork a', 's3ext')");
        meta("T_META_FORM", "s3", "a", Control, "base a");
        meta("T_META_FORM", "s3", "b", Control, "base b");
        assertEquals("fork a", service.loadFormRuntimeMeta("s3", Control.getValue(), "a"));
        assertEquals("base b", service.loadFormRuntimeMeta("s3", Control.getValue(), "b"));
    }

    @Test
    void missingRuntimeMetaIsRebuiltOnceThenReadAgain() {
        List<String> rebuilt = new ArrayList<>();
        MetadataShareServiceReader reader = new MetadataShareServiceReader() {
            @Override
            protected void rebuildRuntimeMeta(String number) {
                rebuilt.add(number);
                // A number such as s4.List gives List, the enum constant name after the dot; s4e
                // numbers are written to the entity table instead.
                RuntimeMetaType type = RuntimeMetaType.valueOf(number.substring(number.indexOf('.') + 1));
                meta(number.startsWith("s4e") ? "T_META_ENTITY" : "T_META_FORM", number, "k", type, "rebuilt");
            }
        };
        List<String> expected = new ArrayList<>();
        for (RuntimeMetaType type : List.of(RuntimeMetaType.List, RuntimeMetaType.Config, RuntimeMetaType.Form,
                RuntimeMetaType.MobList, RuntimeMetaType.Client)) {
            assertEquals("rebuilt", reader.loadFormRuntimeMeta("s4." + type, type.getValue(), "k"));
            expected.add("s4." + type);
        }
        assertEquals("rebuilt", reader.loadEntityRuntimeMeta("s4e.Entity", RuntimeMetaType.Entity.getValue(), "k"));
        // Control and Operate come back empty with no rebuild, since the expected list leaves them
        // out; the final equality also checks order and one rebuild per number.
        assertEquals("", reader.loadFormRuntimeMeta("s4.Control", Control.getValue(), "k"));
        assertEquals("", reader.loadEntityRuntimeMeta("s4e.Operate", RuntimeMetaType.Operate.getValue(), "k"));
        expected.add("s4e.Entity");
        assertEquals(expected, rebuilt);
    }
}
