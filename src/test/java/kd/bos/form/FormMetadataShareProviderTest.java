/*
 * Checks FormMetadataShareProvider against rows in T_META_FORM and T_META_ENTITY. It covers the
 * form config with its local cache and the guest checks, controls, field lists, rules, operations
 * with their web APIs, and list and mobile list metadata. A helper writes a Config row and a
 * matching Version row, and most form tests start from that pair.
 */
package kd.bos.form;

import static kd.bos.entity.RuntimeMetaType.Config;
import static kd.bos.entity.RuntimeMetaType.Control;
import static kd.bos.entity.RuntimeMetaType.MobList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.MetaTestCase;
import kd.bos.context.RequestContext;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.operate.webapi.DefaultOperate;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;

class FormMetadataShareProviderTest extends MetaTestCase {
    private static final String FORM = "T_META_FORM";

    private final FormMetadataShareProvider provider = new FormMetadataShareProvider();

    /**
     * Writes the config and the version with the same value, so the stored config's version
     * matches the current version.
     */
    private static void configured(String formId, String entityId, String version) {
        meta(FORM, formId, formId, Config,
                "{\"_Type_\":\"FormConfig\",\"entityTypeId\":\"" + entityId + "\",\"version\":\"" + version + "\"}");
        meta(FORM, formId, formId, RuntimeMetaType.Version, version);
    }

    @Test
    void formConfigFromLocalCacheReloadedWhenVersionDiffers() {
        configured("f1", "f1e", "2");
        // The local copy says version 1 while the database says 2, so the config is read again
        // from the database and gives entity f1e.
        FormMetadataLocalCache.putFormConfig("f1", "{\"_Type_\":\"FormConfig\",\"entityTypeId\":\"local\",\"version\":\"1\"}");
        assertEquals("f1e", provider.getFormConfig("f1").getEntityTypeId());
        // Now the local version matches the database, so the local copy is used even though it has
        // no _Type_.
        FormMetadataLocalCache.putFormConfig("f1", "{\"entityTypeId\":\"local\",\"version\":\"2\"}");
        assertEquals("local", provider.getFormConfig("f1").getEntityTypeId());
        KDException missing = assertThrows(KDException.class, () -> provider.getFormConfig("f1none"));
        assertEquals(BosErrorCode.metaNotFound, missing.getErrorCode());
    }

    @Test
    void guestUsersNeedAWhitelistOrAnAnonymousEntity() {
        // Each form's entity id is its form id plus "_e", so the anonymous flag below is written
        // against f1anon_e.
        for (String formId : List.of("bd_taxrate", "f1listed", "f1anon", "f1refused")) {
            configured(formId, formId + "_e", "1");
        }
        meta("T_META_ENTITY", "f1anon_e", "CtrlType", RuntimeMetaType.PermissionControlType, "{\"anonymousUserControl\":true}");
        System.setProperty("security.meta.guestwhitelist", "f0,f1listed");
        // User id -1 is the request these checks treat as a guest.
        RequestContext.get().setCurrUserId(-1);
        assertNotNull(provider.getFormConfig("bd_taxrate"));
        assertNotNull(provider.getFormConfig("f1listed"));
        assertNotNull(provider.getFormConfig("f1anon"));
        // bd_taxrate passes with no whitelist entry and no entity flag. f1listed passes by the
        // guestwhitelist property and f1anon by anonymousUserControl. f1refused has neither, so it
        // throws KDBizException.
        assertThrows(KDBizException.class, () -> provider.getFormConfig("f1refused"));
    }

    @Test
    void controls() {
        meta(FORM, "f2", "f2", RuntimeMetaType.Form, "{\"_Type_\":\"FormRoot\",\"key\":\"root\"}");
        meta(FORM, "f2", "btn", Control, "{\"_Type_\":\"Control\",\"key\":\"btn\"}");
        // The binder map is stored as a Control row under the key _bindermap_.
        meta(FORM, "f2", "_bindermap_", Control, "{\"_Type_\":\"BinderMap\"}");
        assertEquals("root", provider.getRootControl("f2").getKey());
        assertEquals("btn", provider.getControl("f2", "btn").getKey());
        assertNotNull(provider.getBinderMap("f2"));
    }

    @Test
    void headDecimalAndDateTimeFields() {
        meta(FORM, "f3", "f3", RuntimeMetaType.DecimalFields, "[\"qty\",\"price\"]");
        assertEquals(List.of("qty", "price"), provider.getHeadDecimalFields("f3"));
        // With no DateTime row, the list comes back empty, not null.
        assertEquals(List.of(), provider.getHeadDateTimeFields("f3"));
    }

    @Test
    void rulesPerEntityKey() {
        // One Rule row, keyed _formrules, holds the rules of every entity key: two for head and
        // one for entry.
        meta(FORM, "f4", "_formrules", RuntimeMetaType.Rule,
                "[{\"key\":\"head\",\"rules\":[{},{}]},{\"key\":\"entry\",\"rules\":[{}]}]");
        assertEquals(2, provider.getAllEntityRules("f4").get("head").size());
        assertEquals(1, provider.getAllEntityRules("f4").get("entry").size());
    }

    @Test
    void formOperationsAndTheirWebApis() {
        meta("T_META_ENTITY", "f5", "refresh", RuntimeMetaType.Operate,
                "{\"type\":\"donothing\",\"key\":\"refresh\",\"webapi\":\"" + WebApi.class.getName() + "\"}");
        assertEquals("donothing", provider.getFormOperation("f5", "refresh").getType());
        // Save has no row, so a default operation is built. Its key is lowercased to save, and its
        // name in the default locale is save.
        FormOperate save = provider.getFormOperation("f5", "Save");
        assertEquals("save", save.getKey());
        assertEquals("save", save.getName().get(Locale.getDefault().toString()));
        assertInstanceOf(WebApi.class, provider.getFormOperationApi("f5", "refresh"));
        AbstractOperateWebApi defaultApi = provider.getFormOperationApi("f5", "Save");
        assertInstanceOf(DefaultOperate.class, defaultApi);
        // The default API keeps the operation number exactly as asked, Save, while refresh gets an
        // instance of the class named in its webapi field.
        assertEquals("Save", defaultApi.getOperationNumber());
    }

    @Test
    void listAndMobileListMeta() {
        RuntimeMetaType list = RuntimeMetaType.List;
        // List metadata is kept under the keys List, ToolBar, filter, Config and qingview. MobList
        // rows use the same keys under a separate type.
        meta(FORM, "f6", "List", list, "{\"list\":1}");
        meta(FORM, "f6", "ToolBar", list, "{\"toolbar\":1}");
        meta(FORM, "f6", "filter", list, "{\"filter\":1}");
        meta(FORM, "f6", "Config", list, "{\"_Type_\":\"FormConfig\",\"version\":\"L\"}");
        meta(FORM, "f6", "qingview", list, "{\"_Type_\":\"Control\",\"key\":\"qing\"}");
        meta(FORM, "f6", "List", MobList, "{\"moblist\":1}");
        meta(FORM, "f6", "filter", MobList, "{\"mobfilter\":1}");
        meta(FORM, "f6", "Config", MobList, "{\"version\":\"M\"}");
        assertEquals(Map.of("list", 1), provider.getListMeta("f6"));
        assertEquals(Map.of("toolbar", 1), provider.getListToolBar("f6"));
        assertEquals(Map.of("filter", 1), provider.getFilterMeta("f6"));
        assertEquals("L", provider.getListFormConfig("f6").getVersion());
        assertEquals("qing", ((kd.bos.form.control.Control) provider.getListQingView("f6")).getKey());
        assertEquals(Map.of("moblist", 1), provider.getMobListMeta("f6"));
        assertEquals(Map.of("mobfilter", 1), provider.getMobFilterMeta("f6"));
        assertEquals("M", provider.getMobListFormConfig("f6").getVersion());

        // The form has a design row but no list rows. Maps then come back empty, while the configs
        // and the qing view come back null.
        exec("INSERT INTO T_META_FORMDESIGN (FID, FNUMBER) VALUES ('ID6', 'f6none')");
        assertEquals(Map.of(), provider.getListMeta("f6none"));
        assertEquals(Map.of(), provider.getMobFilterMeta("f6none"));
        assertNull(provider.getListFormConfig("f6none"));
        assertNull(provider.getMobListFormConfig("f6none"));
        assertNull(provider.getListQingView("f6none"));
    }

    /**
     * This class is named in refresh's webapi field, and getFormOperationApi returns an instance
     * of it.
     */
    public static class WebApi extends AbstractOperateWebApi {
    }
}
