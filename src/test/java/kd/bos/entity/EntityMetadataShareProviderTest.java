/*
 * Checks EntityMetadataShareProvider against rows written straight into the meta tables. It covers
 * entity types, operations, filters, versions, app info and app menus. Most tests read through a
 * provider built with its default constructor. A second provider is built with the runtime service
 * and a local MetadataService stub, and shows which answers come from that stub instead. Menu
 * tests drive blacklists through the static maps of HostServices.
 */
package kd.bos.entity;

import static kd.bos.entity.RuntimeMetaType.Entity;
import static kd.bos.entity.RuntimeMetaType.Operate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.HostServices;
import kd.bos.MetaTestCase;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataShareProvider;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.RuntimeMetadataShareService;

class EntityMetadataShareProviderTest extends MetaTestCase {
    /**
     * Most entity rows go here. Versions are the exception and are read from T_META_FORM.
     */
    private static final String ENTITY = "T_META_ENTITY";

    private final EntityMetadataShareProvider provider = new EntityMetadataShareProvider();

    /**
     * Answers from this provider for operation keys, permission items and app numbers match the
     * Metadata stub below, not the database.
     */
    private final EntityMetadataShareProvider withMetadataService = new EntityMetadataShareProvider(
            ServiceFactory.getService(RuntimeMetadataShareService.class), new Metadata());

    @Test
    void entityTypeAndSubType() {
        meta(ENTITY, "e1", "e1", Entity,
                "{\"_Type_\":\"MainEntityType\",\"Name\":\"e1\",\"Props\":[{\"Name\":\"a\"},{\"Name\":\"b\"},{\"Name\":\"c\"}]}");
        // The sub type keeps the requested properties in the full type's order: asking for c and a
        // gives a then c.
        assertEquals(List.of("a", "b", "c"), provider.getDataEntityType("e1").getProperties());
        assertEquals(List.of("a", "c"), provider.getSubDataEntityType("e1", List.of("c", "a")).getProperties());
    }

    @Test
    void missingEntityIsRebuiltThenRefused() {
        // This design row has no runtime entity row, which gives entityMetaDataNotExist. By
        // contrast, e1c has no row at all and gives metaNotFound.
        exec("INSERT INTO t_meta_entitydesign VALUES ('ID1b', 'e1b', NULL)");
        KDException designed = assertThrows(KDException.class, () -> provider.getDataEntityType("e1b"));
        assertEquals(BosErrorCode.entityMetaDataNotExist, designed.getErrorCode());
        KDException unknown = assertThrows(KDException.class, () -> provider.getSubDataEntityType("e1c", List.of("a")));
        assertEquals(BosErrorCode.metaNotFound, unknown.getErrorCode());
    }

    @Test
    void refEntityTypesKeepPropsOfMasterRefPropTypesOnly() {
        // Only a RefPropType marked Master keeps its Props. Here org keeps number and unit comes
        // back with none.
        meta(ENTITY, "e2", "e2", Entity, "{\"_Type_\":\"MainEntityType\",\"Name\":\"e2\",\"RefPropTypes\":["
                + "{\"Name\":\"org\",\"Master\":true,\"Props\":[{\"Name\":\"number\"}]},{\"Name\":\"unit\",\"Props\":[{\"Name\":\"name\"}]}]}");
        RefEntityType type = provider.getRefEntityTypes(List.of("e2")).get("e2");
        assertEquals(List.of("number"), type.getRefPropTypes().get(0).getProperties());
        assertEquals(List.of(), type.getRefPropTypes().get(1).getProperties());
    }

    @Test
    void featureList() {
        // For a Features row, the key is the feature name and the data is a JSON list of entity
        // numbers. Asking for a feature with no row gives an empty list, not null.
        meta(ENTITY, "e3", "IsDynamicPropEnabled", RuntimeMetaType.Features, "[\"e3a\",\"e3b\"]");
        assertEquals(List.of("e3a", "e3b"), provider.getFeatureEnabledEntity("e3", "IsDynamicPropEnabled"));
        assertEquals(List.of(), provider.getFeatureEnabledEntity("e3", "IsOther"));
    }

    @Test
    void versions() {
        meta("T_META_FORM", "e4a", "e4a", RuntimeMetaType.Version, "1");
        meta("T_META_FORM", "e4b", "e4b", RuntimeMetaType.Version, "2");
        assertEquals("1", provider.getRuntimeMetadataVersion("e4a"));
        // The batch skips numbers that have no Version row: e4c is asked for but does not appear
        // in the map.
        assertEquals(Map.of("e4a", "1", "e4b", "2"), provider.batchLoadRuntmeMetadataVersion(List.of("e4a", "e4b", "e4c")));
    }

    @Test
    void operations() {
        meta(ENTITY, "e5", "save", Operate, "{\"key\":\"save\"}");
        meta(ENTITY, "e5", "audit", Operate, "{\"key\":\"audit\"}");
        assertEquals("save", provider.getDataEntityOperate("e5", "save").get("key"));
        // An operation key with no row throws, rather than returning null.
        assertThrows(RuntimeException.class, () -> provider.getDataEntityOperate("e5", "delete"));
        assertEquals(2, provider.getDataEntityOperate("e5").size());
        assertEquals(Set.of("save", "audit"), new HashSet<>(provider.getDataEntityOperationKeys(List.of("e5")).get("e5")));
        // The keys come from the stub's fixed answer, although two operation rows of e5 exist in
        // the database.
        assertEquals(List.of("from service"), withMetadataService.getDataEntityOperationKeys(List.of("e5")).get("e5"));
        assertNotNull(provider.getDataEntityOperations("e5"));
    }

    @Test
    void netCtrlOperationsByGroup() {
        // Net control operations are grouped by the groupId in their data: a and b fall under g1,
        // and c under g2.
        meta(ENTITY, "e6", "a", RuntimeMetaType.NetCtrlOperate, "{\"groupId\":\"g1\"}");
        meta(ENTITY, "e6", "b", RuntimeMetaType.NetCtrlOperate, "{\"groupId\":\"g1\"}");
        meta(ENTITY, "e6", "c", RuntimeMetaType.NetCtrlOperate, "{\"groupId\":\"g2\"}");
        Map<String, List<Map<String, Object>>> groups = provider.getDataEntityNetCtrlOperate("e6");
        assertEquals(2, groups.get("g1").size());
        assertEquals(1, groups.get("g2").size());
        // An entity with no net control rows gives null, not an empty map.
        assertNull(provider.getDataEntityNetCtrlOperate("e6none"));
    }

    @Test
    void principalRelationsByTrustee() {
        // The result is keyed by each relation's trustee.number, so this one row yields the keys
        // t1 and t2.
        meta(ENTITY, "e7", "e7", RuntimeMetaType.PrincipalRelation,
                "[{\"trustee\":{\"number\":\"t1\"}},{\"trustee\":{\"number\":\"t2\"}}]");
        assertEquals(Set.of("t1", "t2"), provider.getDataEntityPrincipalRelation("e7").keySet());
    }

    @Test
    void filterLinkSetsAndPermissionControlType() {
        meta(ENTITY, "e8", "org", RuntimeMetaType.BaseDataFieldFilter, "{}");
        meta(ENTITY, "e8", "e8", RuntimeMetaType.LinkSet, "{}");
        meta(ENTITY, "e8", "e8", RuntimeMetaType.CtLinkSet, "{}");
        meta(ENTITY, "e8", "CtrlType", RuntimeMetaType.PermissionControlType, "{\"anonymousUserControl\":true}");
        assertNotNull(provider.getBaseDataFieldFilterMeta("e8", "org"));
        assertNotNull(provider.getLinkSet("e8"));
        assertNotNull(provider.getCtLinkSet("e8"));
        assertTrue(provider.getPermissionControlType("e8").isAnonymousUserControl());
        // A filter, link set or control type with no row gives null.
        assertNull(provider.getBaseDataFieldFilterMeta("e8", "unit"));
        assertNull(provider.getLinkSet("e8none"));
        assertNull(provider.getCtLinkSet("e8none"));
        assertNull(provider.getPermissionControlType("e8none"));
    }

    @Test
    void permissionItemsAndAppNumberFromMetadataService() {
        assertEquals(Set.of("e9.view"), withMetadataService.getPermissionItems("e9"));
        assertEquals("app of ID9", withMetadataService.getAppNumberById("ID9"));
    }

    @Test
    void pluginScripts() {
        // The form provider finds this script for form f10 by the script key alone, although no
        // row mentions f10.
        exec("INSERT INTO t_meta_pluginscript VALUES ('e10.Plugin', 'script e10')");
        assertEquals("script e10", provider.getPluginScripts("e10.Plugin"));
        assertEquals("script e10", new FormMetadataShareProvider().getFormPluginScripts("f10", "e10.Plugin"));
    }

    @Test
    void tableDefines() {
        // The row holds the entity number, the entry key and the table id, and lookup works both
        // ways. A key or id with no row gives null.
        exec("INSERT INTO T_META_EntityInfo VALUES ('e11', 'entry', 1011)");
        assertEquals(1011L, provider.loadTableDefine("e11", "entry").getTableId());
        assertEquals("entry", provider.loadTableDefine(1011L).getEntityKey());
        assertNull(provider.loadTableDefine("e11", "other"));
        assertNull(provider.loadTableDefine(1012L));
    }

    @Test
    void entityNumberById() {
        exec("INSERT INTO t_meta_entitydesign VALUES ('ID12', 'e12', NULL)");
        assertEquals("e12", provider.getEntityNumberById("ID12"));
    }

    @Test
    void appInfoWithNamesPerLocale() {
        // Names come from the _L table, one entry per locale row of the app. An app with no
        // runtime row throws KDException.
        exec("INSERT INTO T_META_APPRUNTIME (FAPPID, FID, FSEQ) VALUES ('app13', 'A13', 1)",
                "INSERT INTO T_META_APPRUNTIME_L (FAPPID, FLOCALEID, FNAME) VALUES ('app13', 'zh_CN', '应用'), ('app13', 'en_US', 'App')");
        AppInfo info = provider.getAppInfo("app13");
        assertEquals("app13", info.getNumber());
        assertEquals(Map.of("zh_CN", "应用", "en_US", "App"), info.getName());
        assertThrows(KDException.class, () -> provider.getAppInfo("app13none"));
        // app13x has an ext app id for account a1, yet its names still come from its own runtime
        // rows.
        exec("INSERT INTO T_META_BizAppConfig VALUES ('a1', 'app13x', 'app13ext')",
                "INSERT INTO T_META_APPRUNTIME (FAPPID, FID, FSEQ) VALUES ('app13x', 'A13x', 1)",
                "INSERT INTO T_META_APPRUNTIME_L (FAPPID, FLOCALEID, FNAME) VALUES ('app13x', 'zh_CN', '扩展'), ('app13x', 'en_US', 'Ext')");
        assertEquals(Map.of("zh_CN", "扩展", "en_US", "Ext"), provider.getAppInfo("app13x").getName());
    }

    @Test
    void appMenusLessBlacklistedFormsAndMenus() {
        // Four menus are set up, and each blacklist removes one. f141 is on the run-mode form
        // list, f142 on the product form list and M143 on the product menu list, so only M144 is
        // left.
        exec("INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('M141', 'app14', 1, 'f141'), "
                        + "('M142', 'app14', 2, 'f142'), ('M143', 'app14', 3, 'f143'), ('M144', 'app14', 4, 'f144')",
                "INSERT INTO T_META_MENURUNTIME_L (FID, FLOCALEID, FNAME) VALUES ('M144', 'zh_CN', '菜单'), ('M144', 'en_US', 'Menu')");
        // These maps are static and endRequest does not clear them, so each test uses its own app
        // numbers.
        HostServices.runModeForms.put("app14", List.of("f141"));
        HostServices.productForms.put("app14", List.of("f142"));
        HostServices.productMenus.put("app14", List.of("M143"));
        List<AppMenuInfo> menus = provider.getAppMenusInfoByAppId("app14");
        assertEquals(1, menus.size());
        assertEquals(Map.of("zh_CN", "菜单", "en_US", "Menu"), menus.get(0).getName());
        assertEquals("f144", provider.getAppMenuInfo("app14", "M144").getFormId());
        // A menu removed by a blacklist is also null when looked up singly.
        assertNull(provider.getAppMenuInfo("app14", "M141"));
        exec("INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('M14n', 'app14n', 1, 'f14n'), ('M14m', 'app14n', 2, 'f14m')");
        // Null form blacklists count as empty, so only the menu blacklist removes M14n.
        HostServices.runModeForms.put("app14n", null);
        HostServices.productForms.put("app14n", null);
        HostServices.productMenus.put("app14n", List.of("M14n"));
        assertEquals(List.of("M14m"), provider.getAppMenusInfoByAppId("app14n").stream().map(AppMenuInfo::getId).toList());
    }

    @Test
    void appMenusOfAppWithExtAppIdFromForkTable() {
        // The app has ext id app14ext, so its menus come from the fork table rows whose FBizAppId
        // matches. They are ordered by FSEQ, which puts M14x before M14y, and M14z is left out.
        exec("INSERT INTO T_META_BizAppConfig VALUES ('a1', 'app14x', 'app14ext')",
                "INSERT INTO T_META_MENURUNTIME_fork (FID, FAPPID, FSEQ, FFORMID, FBizAppId) VALUES ('M14y', 'app14x', 2, 'f14y', 'app14ext'), "
                        + "('M14x', 'app14x', 1, 'f14x', 'app14ext'), ('M14z', 'app14x', 3, 'f14z', 'other')");
        List<AppMenuInfo> menus = provider.getAppMenusInfoByAppId("app14x");
        assertEquals(List.of("M14x", "M14y"), menus.stream().map(AppMenuInfo::getId).toList());
        // This app has an ext id but no fork rows, and its menu and names are found in
        // T_META_MENURUNTIME and its _L table.
        exec("INSERT INTO T_META_BizAppConfig VALUES ('a1', 'app14w', 'app14wext')",
                "INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('M14w', 'app14w', 1, 'f14w')",
                "INSERT INTO T_META_MENURUNTIME_L (FID, FLOCALEID, FNAME) VALUES ('M14w', 'zh_CN', '基础')");
        assertEquals(Map.of("zh_CN", "基础"), provider.getAppMenusInfoByAppId("app14w").get(0).getName());
    }

    @Test
    void appMenusOfAppWithoutMenusOrWhenBlacklistsFail() {
        // app14e has an app row but no menus, which gives an empty list. app14_fail makes the
        // run-mode service throw.
        exec("INSERT INTO T_META_APPRUNTIME (FAPPID, FID) VALUES ('app14e', 'A14e')",
                "INSERT INTO T_META_MENURUNTIME (FID, FAPPID, FSEQ, FFORMID) VALUES ('M14f', 'app14_fail', 1, 'f14f')");
        HostServices.productForms.put("app14_fail", List.of("f14f"));
        assertEquals(List.of(), provider.getAppMenusInfoByAppId("app14e"));
        // The product form blacklist names f14f, the menu's own form, yet the menu is still
        // returned once the run-mode service has failed.
        assertEquals(1, provider.getAppMenusInfoByAppId("app14_fail").size());
    }

    /**
     * A fixed stub: operation keys only for e5, a permission item of number plus ".view", and an
     * app number of "app of" plus the id.
     */
    private static class Metadata implements MetadataService {
        @Override
        public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers) {
            return Map.of("e5", List.of("from service"));
        }

        @Override
        public Set<String> loadPermissionItems(String entityNumber) {
            return Set.of(entityNumber + ".view");
        }

        @Override
        public String getAppNumberById(String id) {
            return "app of " + id;
        }
    }
}
