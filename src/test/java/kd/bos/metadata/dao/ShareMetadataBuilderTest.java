/*
 * Checks how ShareMetadataBuilder splits a master design and its extension rows into one context
 * per ISV branch, and how it reads an ext app id from T_META_BizAppConfig. A small builder
 * subclass reads T_META_FORMDESIGN and returns a blank FormModel metadata as the base. That way
 * the tests look only at the contexts and their last ids.
 */
package kd.bos.metadata.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.MetaTestCase;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;

class ShareMetadataBuilderTest extends MetaTestCase {
    @Test
    void oneMetadataAndContextPerExtensionBranch() {
        // M5 is the master. X52 extends it for kingdee, X51 extends it for isvA, and X53 extends
        // X51. So the kingdee branch ends at X52 and the isvA branch at X53.
        exec("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMasterID, FParentID, FInheritPath, FISV, FBizAppId) VALUES "
                        + "('M5', 's5', 'M5', NULL, '', 'kingdee', NULL), ('X51', 's5', 'M5', 'M5', '', 'isvA', 'appA'), "
                        + "('X52', 's5', 'M5', 'M5', '', 'kingdee', NULL), ('X53', 's5', 'M5', 'X51', '', 'isvA', 'appA')",
                "INSERT INTO T_META_BizAppConfig VALUES ('a1', 'appA', 'extA')");
        Map<String, String> lastIdByIsv = new HashMap<>();
        new FormDesignBuilder().buildRuntimeMetaList("M5", "M5").getContexts().forEach((metadata, context) -> {
            // Each context is paired with a metadata whose id is the master's id, M5.
            assertEquals("M5", metadata.getId());
            lastIdByIsv.put(context.getIsv(), context.getLastId());
        });
        assertEquals(Map.of("kingdee", "X52", "isvA", "X53"), lastIdByIsv);
        // appA is mapped to extA by the BizAppConfig row for account a1.
        assertEquals("extA", ShareMetadataBuilder.getMetaBizAppId("appA"));
        // An id that matches no row makes the build throw KDException.
        assertThrows(KDException.class, () -> new FormDesignBuilder().buildRuntimeMetaList("M5", "X5none"));
    }

    @Test
    void ancestorWhoseParentIsNotAmongTheRowsIsRoot() {
        // X61 names X6gone as its parent, which is not among the rows, so X61 is taken as a root,
        // and the chain ending at X62 gives X62 as the last id.
        exec("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER, FMasterID, FParentID, FInheritPath, FISV) VALUES "
                + "('M6', 's6', 'M6', NULL, '', 'kingdee'), ('X61', 's6', 'M6', 'X6gone', '', 'kingdee'), ('X62', 's6', 'M6', 'X61', '', 'kingdee')");
        new FormDesignBuilder().buildRuntimeMetaList("M6", "X62").getContexts()
                .forEach((metadata, context) -> assertEquals("X62", context.getLastId()));
    }

    /**
     * The builder serves as its own designer type, with alias T_META_FORMDESIGN and a null route
     * key. Its number is always s5.
     */
    private static class FormDesignBuilder extends ShareMetadataBuilder implements IDataEntityType {
        @Override
        protected String getAllMetaSql() {
            // Reads the whole family of the master, plus the row with the given id, in a single
            // query.
            return "select FID, FMasterID, FParentID, FDATA, FISV, FBizAppId, FType from T_META_FORMDESIGN where FMasterID = ? or FID = ?";
        }

        @Override
        protected AbstractMetadata readBaseMeta(String metaId) {
            AbstractMetadata metadata = new AbstractMetadata() {
            };
            metadata.setModelType("FormModel");
            return metadata;
        }

        @Override
        protected String getNumberById(String metaId) {
            return "s5";
        }

        @Override
        protected IDataEntityType getDesignerMetaType() {
            return this;
        }

        @Override
        public String getAlias() {
            return "T_META_FORMDESIGN";
        }

        @Override
        public String getDBRouteKey() {
            return null;
        }
    }
}
