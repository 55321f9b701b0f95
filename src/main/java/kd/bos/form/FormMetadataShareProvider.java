/*
 * Supplies a form's runtime metadata (form and list configs, root and single controls, field
 * lists, rules, operations, scripts) by reading serialized JSON strings and deserializing them.
 * Most getters go through getFormRuntimeMeta, which checks FormMetadataLocalCache first and falls
 * back to RuntimeMetadataShareService, caching only non-blank results. getFormConfig keeps its own
 * cache path and adds a guest-access check and a version check that can refresh stale config.
 * getControl, getBinderMap, the operation methods and getFormPluginScripts call the service
 * directly on every request.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.rule.AbstractRule;
import kd.bos.entity.rule.EntityBR;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.RuntimeMetadataShareService;
import kd.bos.session.SystemPropertyUtils;

public class FormMetadataShareProvider implements IFormMetadataProvide {
    private static final String TOOL_BAR = "ToolBar";
    private static final String FILTER = "filter";
    private static final Log log = LogFactory.getLog(FormMetadataShareProvider.class);
    private static final String CONFIG = "Config";
    private static final String QINGVIEW = "qingview";
    private static final String LIST = "List";
    private static final String BOS_SHAREMETADATA_PROVIDER = "bos-sharemetadata-provider";
    /**
     * Form ids an anonymous user may open without the permission-control check; isGuestWhiteList
     * consults this array before the tenant's system property.
     */
    private static String[] guestFormWhiteList = new String[] {"srm_portal","bos_portal_setlayout","bos_assistantdata_detail","bd_admindivision","bos_admindivisionf7",
            "bd_country","bd_taxrate","bd_invoicetype","bos_templatetreelistf7","bd_settlementtype","bd_paycondition","bd_taxcategory",
            "bd_bebank","bd_resinlistf7","bos_list","bos_org","bos_orgtreelistf7","bd_currency","bos_listf7","bos_moblist",
            "bos_moblistmodalf7","rebm_announcement","resp_registered","resp_org_alias","bd_suppliergroup",
            "bd_datagrouptreelistf7","resp_message","resm_suppliernaturef7"};
    /**
     * Resolved once per provider instance and used for every cache miss, version lookup and cache
     * eviction.
     */
    private RuntimeMetadataShareService metadataService = ServiceFactory.getService(RuntimeMetadataShareService.class);

    @Override
    public FormConfig getFormConfig(String formId) {

        // Only null counts as a local miss; an empty string from the cache or the service ends in
        // the metaNotFound exception below.
        String strConfig = FormMetadataLocalCache.getFormConfig(formId);
        if (strConfig == null) {
            strConfig = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Config.getValue(), formId);
        }
        if (StringUtils.isEmpty(strConfig)) {
            throw new KDException(BosErrorCode.metaNotFound, String.format(
                    ResManager.loadKDString("%s运行期元数据不存在", "FormMetadataShareProvider_0",
                            BOS_SHAREMETADATA_PROVIDER),
                    formId));
        }

        try {
            FormConfig formConfig = toFormConfig(strConfig);

            // A current user id of -1 is treated as anonymous; unless the form is whitelisted, its
            // entity must have a permission control type that allows anonymous control, and a null
            // type is rejected too.
            if (RequestContext.get().getCurrUserId() == -1 && !isGuestWhiteList(formId)) {
                PermissionControlType permControlType =
                        EntityMetadataCache.getPermissionControlType(formConfig.getEntityTypeId());
                if (permControlType == null || !permControlType.isAnonymousUserControl()) {
                    throw new KDBizException(BosErrorCode.oAuthSecurity, ResManager.loadKDString(
                            "guest用户没有访问权限，请先登录。", "FormMetadataShareProvider_1", BOS_SHAREMETADATA_PROVIDER));
                }
            }
            // The service's current version is compared with the version inside the parsed config;
            // on a mismatch the service cache is cleared and the config reloaded, so the fresh
            // string is what gets stored locally next. A null version throws here and is turned
            // into metaNotFound by the generic catch.
            String version = metadataService.getRuntimeMetadataVersion(formId);
            if (!version.equals(formConfig.getVersion())) {
                metadataService.removeCache(formId);
                strConfig = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Config.getValue(), formId);
                formConfig = toFormConfig(strConfig);
            }
            // Runs on every successful call, so a string that came from the local cache is put
            // back as well.
            FormMetadataLocalCache.putFormConfig(formId, strConfig);
            return formConfig;
        } catch (KDBizException e) {
            log.error(e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            log.error(e);
            String msg = String.format("error:%s,formid:%s,formconfig:%s", e.getMessage(), formId, strConfig);
            throw new KDException(BosErrorCode.metaNotFound, msg);
        }
    }

    private boolean isGuestWhiteList(String formId) {
        for (String form : guestFormWhiteList) {
            if (form.equals(formId)) {
                return true;
            }
        }
        // 查询系统参数
        String tenantId = RequestContext.get().getTenantId();
        // The property is a comma-separated list of form ids matched exactly and case-sensitively
        // with no trimming; for "bd_x,bd_y" and formId "bd_y" the split gives ["bd_x","bd_y"] and
        // the method returns true, while "bd_x, bd_y" would not match because of the space.
        String guestForms = SystemPropertyUtils.getProptyByTenant("security.meta.guestwhitelist", tenantId);
        log.info(String.format("isGuestWhiteList0-formId : %s ,isGuestWhiteList1 : %s, isGuestWhiteList2: %s", formId,
                tenantId, guestForms));
        if (StringUtils.isNotBlank(guestForms)) {
            String[] guestFormArray = guestForms.split(",");
            for (String form : guestFormArray) {
                if (form.equals(formId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries the ControlTypes deserializer first and, on any exception, falls back to plain
     * FormConfig deserialization. The cast is unchecked, so a wrong result type fails at the
     * caller's assignment rather than here.
     */
    private <T> T toFormConfig(String json) {
        T o;
        try {
            o = (T) ControlTypes.fromJsonStringToObj(json);
        } catch (Exception e) {
            o = (T) SerializationUtils.fromJsonString(json, FormConfig.class);
        }
        return o;
    }

    private String getFormRuntimeMeta(String formId, RuntimeMetaType type, String key) {
        return getFormRuntimeMeta(formId, type, key, false);
    }

    /**
     * When nullCacheKey is true the local cache entry is stored and read under a null key while
     * the service still receives key. Blank service results are returned as they are and never
     * cached, so missing metadata is requested from the service on every call.
     */
    private String getFormRuntimeMeta(final String formId, final RuntimeMetaType type, final String key,
                                      final boolean nullCacheKey) {
        String formMetaStr = (String) FormMetadataLocalCache.getRuntimeMetaTypeMeta(formId, type, nullCacheKey ? null : key);
        if (StringUtils.isBlank(formMetaStr)) {
            formMetaStr = metadataService.loadFormRuntimeMeta(formId, type.getValue(), key);
            if (StringUtils.isBlank(formMetaStr)) {
                return formMetaStr;
            }
            FormMetadataLocalCache.cacheRuntimeMetaTypeMeta(formId, type, nullCacheKey ? null : key,
                    formMetaStr);
        }

        return formMetaStr;
    }

    public FormRoot getRootControl(String formId) {
        String formMetaStr = getFormRuntimeMeta(formId, RuntimeMetaType.Form, formId);
        // Null means neither the cache nor the service had the form; a non-null but blank string
        // gets the separate message about a damaged cache.
        if (formMetaStr == null) {
            throw new KDException(BosErrorCode.metaNotFound, String.format(
                    ResManager.loadKDString("%s运行期元数据不存在", "FormMetadataShareProvider_0",
                            BOS_SHAREMETADATA_PROVIDER),
                    formId));
        }
        if (StringUtils.isBlank(formMetaStr)) {
            throw new KDException(BosErrorCode.metaNotFound, String.format(
                    ResManager.loadKDString("%s运行期元数据缓存被破坏", "FormMetadataShareProvider_2",
                            BOS_SHAREMETADATA_PROVIDER),
                    formId));
        }
        return (FormRoot) ControlTypes.fromJsonString(formMetaStr);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String formId, String key) {
        // No local caching here: each call loads and deserializes the control again.
        String formMetaStr = metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Control.getValue(), key);
        return (T) ControlTypes.fromJsonString(formMetaStr);
    }

    @Override
    public List<String> getHeadDecimalFields(String formId) {
        String formMetaStr = getFormRuntimeMeta(formId, RuntimeMetaType.DecimalFields, formId);
        if (StringUtils.isBlank(formMetaStr)) {
            // Missing field lists yield a new empty mutable list rather than null.
            return new ArrayList<String>(0);
        }
        return SerializationUtils.fromJsonStringToList(formMetaStr, String.class);
    }

    @Override
    public List<String> getHeadDateTimeFields(String formId) {
        String formMetaStr = getFormRuntimeMeta(formId, RuntimeMetaType.DateTimeFields, formId);
        if (StringUtils.isBlank(formMetaStr)) {
            return new ArrayList<String>(0);
        }
        return SerializationUtils.fromJsonStringToList(formMetaStr, String.class);
    }

    @Override
    public Map<String, List<AbstractRule>> getAllEntityRules(String formId) {
        // Rules are fetched under "_formrules" but cached locally with a null key through the
        // nullCacheKey flag.
        String formRulesStr = getFormRuntimeMeta(formId, RuntimeMetaType.Rule, "_formrules", true);

        Map<String, List<AbstractRule>> mapRules = new HashMap<>();
        if (StringUtils.isNotBlank(formRulesStr)) {
            List<EntityBR> list = SerializationUtils.fromJsonStringToList(formRulesStr, EntityBR.class);
            // Each EntityBR key maps to a fresh copy of its rule list; if two entries share a key,
            // the later one replaces the earlier.
            for (EntityBR ebr : list) {
                List<AbstractRule> rules = new ArrayList<>();
                rules.addAll(ebr.getRules());
                mapRules.put(ebr.getKey(), rules);
            }
        }
        return mapRules;
    }

    @Override
    public FormOperate getFormOperation(String entityId, String operationKey) {
        String operateStr =
                metadataService.loadEntityRuntimeMeta(entityId, RuntimeMetaType.Operate.getValue(), operationKey);
        Map<String, Object> op;
        // When no operation metadata exists, a minimal map is synthesized: for "Save" with default
        // locale en_US it holds type "save", key "save" and name {"en_US": "save"}.
        if (!StringUtils.isEmpty(operateStr)) {
            op = SerializationUtils.fromJsonString(operateStr, Map.class);
        } else {
            op = new HashMap<>(16);
            op.put("type", operationKey.toLowerCase());
            op.put("key", operationKey.toLowerCase());
            Map<String, Object> name = new HashMap<>(16);
            name.put(Locale.getDefault().toString(), operationKey.toLowerCase());
            op.put("name", name);
        }
        return FormOperateTypes.createFormOperate(op);
    }

    @Override
    public String getFormPluginScripts(String formId, String key) {
        return metadataService.loadFormPluginScriptMeta(formId, key);
    }

    @Override
    public Map<String, Object> getListMeta(String formId) {
        // List pieces share RuntimeMetaType.List and differ only by key ("List", "ToolBar",
        // "Config", "filter", "qingview"); blank metadata gives an empty mutable map.
        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.List, LIST);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            return SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public Map<String, Object> getMobListMeta(String formId) {
        // Mobile list pieces use RuntimeMetaType.MobList with the same "List", "filter" and
        // "Config" keys as the desktop list.
        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.MobList, LIST);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            return SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public Map<String, Object> getMobFilterMeta(String formId) {
        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.MobList, FILTER);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            return SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public Map<String, Object> getListToolBar(String formId) {

        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.List, TOOL_BAR);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            return SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public FormConfig getListFormConfig(String formId) {

        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.List, CONFIG);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            // Uses toFormConfig, so ControlTypes deserialization is tried before the plain
            // FormConfig fallback; blank metadata gives null.
            return toFormConfig(formRuntimeMeta);
        }
        return null;
    }

    @Override
    public FormConfig getMobListFormConfig(String formId) {
        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.MobList, CONFIG);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            // Unlike the desktop list config, only plain FormConfig deserialization is used here.
            return SerializationUtils.fromJsonString(formRuntimeMeta, FormConfig.class);
        }
        return null;
    }

    @Override
    public Map<String, Object> getFilterMeta(String formId) {
        String formRuntimeMeta = getFormRuntimeMeta(formId, RuntimeMetaType.List, FILTER);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            return SerializationUtils.fromJsonString(formRuntimeMeta, Map.class);
        }
        return new HashMap<>(16);
    }

    @Override
    public Object getListQingView(String billFormId) {
        String formRuntimeMeta = getFormRuntimeMeta(billFormId, RuntimeMetaType.List, QINGVIEW);
        if (!StringUtils.isEmpty(formRuntimeMeta)) {
            // Deserialized through ControlTypes and returned untyped; blank metadata gives null.
            return ControlTypes.fromJsonString(formRuntimeMeta);
        }
        return null;
    }

    @Override
    public BinderMap getBinderMap(String formId) {
        // The binder map is stored as Control metadata under the fixed key "_bindermap_" and is
        // loaded uncached; blank gives null.
        String formMetaStr =
                metadataService.loadFormRuntimeMeta(formId, RuntimeMetaType.Control.getValue(), "_bindermap_");
        if (StringUtils.isBlank(formMetaStr)) {
            return null;
        }
        return (BinderMap) ControlTypes.fromJsonString(formMetaStr);
    }

    @Override
    public AbstractOperateWebApi getFormOperationApi(String entityId, String operationKey) {
        String operateStr = metadataService.loadEntityRuntimeMeta(entityId, RuntimeMetaType.Operate.getValue(), operationKey);
        Map<String, Object> op;
        if (!StringUtils.isEmpty(operateStr)) {
            op = SerializationUtils.fromJsonString(operateStr, Map.class);
        } else {
            op = new HashMap<>(16);
        }
        // The operation metadata may name its web-API implementation class under "webapi"; missing
        // metadata or a missing entry falls back to the default class.
        String api = (String) op.get("webapi");
        if (api == null) {
            // 默认实现类
            api = "kd.bos.entity.operate.webapi.DefaultOperate";
        }
        // The class is instantiated by name, so the configured string must name a loadable
        // AbstractOperateWebApi subclass; the instance is then given the operation key.
        AbstractOperateWebApi operate = TypesContainer.createInstance(api);
        operate.setOperationNumber(operationKey);
        return operate;
    }

}
