/*
 * Serves entity, operation, link-set, permission and app metadata by fetching serialized JSON
 * strings from a RuntimeMetadataShareService and turning them into typed objects or maps. Most
 * lookups call loadEntityRuntimeMeta with an entity number, a RuntimeMetaType value and a key,
 * then deserialize the result. A blank result becomes, depending on the method, an exception,
 * null, an empty collection or a default object. Operation keys, permission items and app numbers
 * go to the MetadataService instead. App menu lists pass through a blacklist filter built from the
 * run mode and product settings before they are returned.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.org.OrgRelationConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.runmode.RunModeService;
import kd.bos.org.utils.Utils;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.RuntimeMetadataShareService;

public class EntityMetadataShareProvider implements IEntityMetaDataProvider {
    /**
     * Resource project name passed to ResManager.loadKDString so the localized error texts below
     * are looked up in this project's resources.
     */
    private static final String BOS_SHAREMETADATA_PROVIDER = "bos-sharemetadata-provider";

    /**
     * Key inside each RefPropTypes entry; only a true value here lets that sub-entity keep its
     * Props when a reference type is built.
     */
    private static final String MASTER = "Master";

    private Log logger = LogFactory.getLog(getClass());

    private RuntimeMetadataShareService runtimeMetadataShareService;

    private MetadataService metadataService;

    /**
     * Looks both services up through ServiceFactory. The two-argument constructor lets callers
     * pass them in directly.
     */
    public EntityMetadataShareProvider() {
        this(ServiceFactory.getService(RuntimeMetadataShareService.class),
                ServiceFactory.getService(MetadataService.class));
    }

    public EntityMetadataShareProvider(RuntimeMetadataShareService runtimeMetadataShareService,
                                       MetadataService metadataService) {
        this.runtimeMetadataShareService = runtimeMetadataShareService;
        this.metadataService = metadataService;
    }

    /**
     * 取指定的实体+特性标签的元数据列表，如取所有扩展动态属性的实体
     *
     * @param entityNumber 实体编码
     * @param featureName  特性标签，如IsDynamicPropEnabled
     */
    @Override
    public List<String> getFeatureEnabledEntity(String entityNumber, String featureName) {
        // Feature lists are stored under the Features type and keyed by the feature name, as a
        // JSON array of strings. A blank result yields a new empty list rather than null.
        String featureMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber,
                RuntimeMetaType.Features.getValue(), featureName);
        if (StringUtils.isBlank(featureMeta)) {
            return new ArrayList<>();
        }
        return SerializationUtils.fromJsonStringToList(featureMeta, String.class);
    }

    /**
     * 获取数据实体类型
     */
    @Override
    public MainEntityType getDataEntityType(String number) {
        String entityMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(number, RuntimeMetaType.Entity.getValue(), number);
        // Only null or an empty string counts as missing here; a whitespace-only string goes on to
        // parsing, unlike the StringUtils.isBlank checks used elsewhere.
        if (entityMeta == null || entityMeta.length() == 0) {
            throw new KDException(BosErrorCode.entityMetaDataNotExist, number);
        }
        // The cast relies on the stored JSON describing a main entity type; a different type tag
        // would fail with ClassCastException.
        return (MainEntityType) EntityItemTypes.fromJsonString(entityMeta);
    }

    @Override
    public String getRuntimeMetadataVersion(String number) {
        return runtimeMetadataShareService.getRuntimeMetadataVersion(number);
    }

    @Override
    public Map<String, String> batchLoadRuntmeMetadataVersion(Collection<String> numbers) {
        return runtimeMetadataShareService.batchLoadRuntimeMetadataVersion(numbers);
    }

    /**
     * 获取引用的数据实体类型
     * 引用实体响应只需要主属性字段
     */
    @Override
    public RefEntityType getRefEntityType(String number) {
        String entityMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(number, RuntimeMetaType.Entity.getValue(), number);
        if (entityMeta == null || entityMeta.length() == 0) {
            throw new KDException(BosErrorCode.entityMetaDataNotExist, number);
        }
        // Loads the same full entity JSON as getDataEntityType, but as a raw map so it can be
        // trimmed before the object is built.
        Map<String, Object> jsonMap = SerializationUtils.fromJsonString(entityMeta, Map.class);
        // Overwrites the type tag so EntityItemTypes.fromMap builds a RefEntityType, which the
        // cast on the return line depends on.
        jsonMap.put("_Type_", "RefEntityType");
        List<Map<String, Object>> refPropTypes = (List<Map<String, Object>>) jsonMap.get("RefPropTypes");
        if (refPropTypes != null) {
            // An entry keeps its Props only when Master is present, non-null and true; any other
            // entry loses them. Example: entries {Master:true, Props:[a]} and {Master:false,
            // Props:[b]} end as {Master:true, Props:[a]} and {Master:false}.
            for (Map<String, Object> refPropType : refPropTypes) {
                //非主属性子实体不需要
                if (refPropType.containsKey(MASTER) && null != refPropType.get(MASTER) && (Boolean) refPropType.get(MASTER)) {
                    continue;
                }
                refPropType.remove("Props");
            }
        }
        return (RefEntityType) EntityItemTypes.fromMap(jsonMap);
    }

    /**
     * 获取引用的数据实体类型
     */
    @Override
    public Map<String, RefEntityType> getRefEntityTypes(Collection<String> numbers) {
        // Entities are loaded one at a time through getRefEntityType, so one missing entity throws
        // and aborts the whole batch. Duplicate numbers collapse to a single key.
        Map<String, RefEntityType> resultMap = new HashMap<>(numbers.size());
        for (String number : numbers) {
            RefEntityType refEntityType = this.getRefEntityType(number);
            resultMap.put(number, refEntityType);
        }
        return resultMap;
    }

    @Override
    public String getEntityNumberById(String entityId) {
        return runtimeMetadataShareService.getEntityNumberById(entityId);
    }

    /**
     * 获取实体的指定操作
     *
     * @param entityNumber 实体编码
     * @param operKey      操作名
     */
    @Override
    public Map<String, Object> getDataEntityOperate(String entityNumber, String operKey) {
        // A single operation is stored under the Operate type and keyed by the operation key, not
        // the entity number.
        String str = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.Operate.getValue(), operKey);
        // Logs the whole operation JSON at debug level, so the log line grows with the size of the
        // definition.
        logger.debug(String.format("entityNumber:%s, operKey:%s, str:%s", entityNumber, operKey, str));
        // A missing operation raises a plain RuntimeException with a localized message rather than
        // a KDException with an error code.
        if (StringUtils.isBlank(str)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("实体%1$s上没有没有编码为%2$s的操作 ", "EntityMetadataShareProvider_0", BOS_SHAREMETADATA_PROVIDER) , entityNumber, operKey));
        }
        return SerializationUtils.fromJsonString(str, Map.class);
    }

    /**
     * 获取实体元数据指定的所有操作
     *
     * @param entityNumber 实体编码
     */
    @Override
    public List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        // Each string is one operation's JSON; the result keeps the service's order and holds one
        // map per string.
        List<String> listOperate = runtimeMetadataShareService.loadEntityAllOperationMeta(entityNumber);
        for (String operate : listOperate) {
            Map<String, Object> operateMap = SerializationUtils.fromJsonString(operate, Map.class);
            list.add(operateMap);
        }
        return list;
    }

    @Override
    public Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers) {
        // Only this method checks metadataService for null; when it is null, the interface's
        // default implementation answers instead.
        if (metadataService != null) {
            return metadataService.getDataEntityOperationKeys(entityNumbers);
        } else {
            return IEntityMetaDataProvider.super.getDataEntityOperationKeys(entityNumbers);
        }
    }

    /**
     * 根据实体编码获取批控操作定义
     *
     * @return 返回key为控制组，value为该组的操作定义列表；无定义时返回null
     */
    @Override
    public Map<String, List<Map<String, Object>>> getDataEntityNetCtrlOperate(String entityNumber) {
        // Each string is one net-control operation carrying a groupId. Operations are bucketed by
        // that id and keep their load order within a bucket. Example: A(g1), B(g2), C(g1) gives
        // {g1:[A, C], g2:[B]}.
        List<String> strlist = runtimeMetadataShareService.loadEntityNetCtrlOperationMeta(entityNumber);
        logger.debug(entityNumber);
        if (strlist == null || strlist.isEmpty()) {
            // Returns null rather than an empty map, so callers must test for null before use.
            return null;
        } else {
            Map<String, List<Map<String, Object>>> netCtrl = new HashMap<>();
            for (String operateMeta : strlist) {
                Map<String, Object> map = SerializationUtils.fromJsonString(operateMeta, Map.class);
                String groupId = (String) map.get("groupId");
                List<Map<String, Object>> list = netCtrl.get(groupId);
                if (list == null) {
                    list = new ArrayList<>();
                    netCtrl.put(groupId, list);
                }
                list.add(map);
            }
            return netCtrl;
        }
    }

    /**
     * 获取指定实体上的所有委托
     *
     * @param entityNumber 实体编码
     */
    @Override
    public Map<String, OrgRelationConfig> getDataEntityPrincipalRelation(String entityNumber) {
        // Stays null unless principal-relation metadata exists, so an entity without relations
        // yields null and not an empty map.
        Map<String, OrgRelationConfig> mapPrincipalRelation = null;
        String relationMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.PrincipalRelation.getValue(), entityNumber);

        if (StringUtils.isNotBlank(relationMeta)) {
            List<OrgRelationConfig> lstRelation = SerializationUtils.fromJsonStringToList(relationMeta, OrgRelationConfig.class);
            mapPrincipalRelation = new HashMap<>(16);
            for (OrgRelationConfig relation : lstRelation) {
                // Keyed by the trustee's number; a later relation with the same trustee number
                // replaces an earlier one.
                String key = relation.getTrustee().getNumber();
                mapPrincipalRelation.put(key, relation);
            }
        }
        return mapPrincipalRelation;
    }


    /**
     * 获取子实体类型
     */
    @Override
    public DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
        // Builds the full MainEntityType first, so a missing entity throws the same KDException as
        // getDataEntityType before any sub type is derived.
        return getDataEntityType(entityNumber).getSubEntityType(properties);
    }

    /**
     * 根据实体编号和控件key获取基础资料的过滤条件
     *
     * @param entityNumber 实体编码
     * @param operKey      操作名
     */
    @Override
    public FilterCondition getBaseDataFieldFilterMeta(String entityNumber, String operKey) {
        // The filter is looked up with operKey as the key under the BaseDataFieldFilter type; a
        // blank result yields null.
        String filter = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.BaseDataFieldFilter.getValue(), operKey);
        if (!StringUtils.isBlank(filter)) {
            return SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        return null;
    }

    /**
     * 取链接集元数据定义
     *
     * @param entityNumber 实体编码
     */
    @Override
    public LinkSetElement getLinkSet(String entityNumber) {
        // Link sets are keyed by the entity number itself; no definition yields null.
        String linkSetMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.LinkSet.getValue(), entityNumber);
        if (!StringUtils.isBlank(linkSetMeta)) {
            return SerializationUtils.fromJsonString(linkSetMeta, LinkSetElement.class);
        }
        return null;
    }

    /**
     * 取协同链接集元数据定义
     */
    @Override
    public CtLinkSetElement getCtLinkSet(String entityNumber) {
        String ctLinkSetMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.CtLinkSet.getValue(), entityNumber);
        if (!StringUtils.isBlank(ctLinkSetMeta)) {
            return SerializationUtils.fromJsonString(ctLinkSetMeta, CtLinkSetElement.class);
        }
        return null;
    }

    /**
     * 取插件脚本
     *
     * @param scriptName 脚本名称
     */
    @Override
    public String getPluginScripts(String scriptName) {
        return runtimeMetadataShareService.loadFormPluginScriptMeta("", scriptName);
    }


    /**
     * 获取TableDefine
     *
     * @param entityNumber 实体编码
     * @param entityKey    控件ID
     * @return TableDefine，无定义时返回null
     */
    public TableDefine loadTableDefine(String entityNumber, String entityKey) {
        // Both overloads share the same rule: a blank definition yields null, otherwise the JSON
        // is parsed into a TableDefine.
        String tableDefineMeta = runtimeMetadataShareService.loadTableDefine(entityNumber, entityKey);
        if (StringUtils.isBlank(tableDefineMeta)) {
            return null;
        }
        return SerializationUtils.fromJsonString(tableDefineMeta, TableDefine.class);
    }

    public TableDefine loadTableDefine(Long tableId) {
        String tableDefineMeta = runtimeMetadataShareService.loadTableDefine(tableId);
        if (StringUtils.isBlank(tableDefineMeta)) {
            return null;
        }
        return SerializationUtils.fromJsonString(tableDefineMeta, TableDefine.class);
    }

    public Operations getDataEntityOperations(String entityNumber) {
        // A blank result yields a fresh empty Operations, so callers always receive a non-null
        // object.
        String operationsMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.Operations.getValue(), entityNumber);
        if (StringUtils.isBlank(operationsMeta)) {
            return new Operations();
        }
        return SerializationUtils.fromJsonString(operationsMeta, Operations.class);
    }

    /**
     * 获取权限控制类型
     *
     * @param entityNumber 实体编码
     */
    @Override
    public PermissionControlType getPermissionControlType(String entityNumber) {
        // Uses the fixed key "CtrlType" rather than the entity number; a missing setting yields
        // null.
        String ctrlTypeMeta = runtimeMetadataShareService.loadEntityRuntimeMeta(entityNumber, RuntimeMetaType.PermissionControlType.getValue(), "CtrlType");
        if (StringUtils.isBlank(ctrlTypeMeta)) {
            return null;
        }
        return SerializationUtils.fromJsonString(ctrlTypeMeta, PermissionControlType.class);
    }

    /**
     * 加载权限项
     *
     * @param entityNumber 实体编码
     * @return 权限项集合
     */
    @Override
    public Set<String> getPermissionItems(String entityNumber) {
        return metadataService.loadPermissionItems(entityNumber);
    }

    /**
     * 获取应用信息
     *
     * @param number 应用number
     * @return AppInfo
     */
    @Override
    public AppInfo getAppInfo(String number) {
        String infoStr = runtimeMetadataShareService.loadAppInfo(number);
        // A blank string throws, but a parsed AppInfo with a blank number is turned into null
        // below, so callers must handle both outcomes.
        if (StringUtils.isBlank(infoStr)) {
            ErrorCode errorCode = new ErrorCode("bos.appMetaDataNotExist",
                    ResManager.loadKDString("应用%s运行期元数据不存在。", "EntityMetadataShareProvider_1", BOS_SHAREMETADATA_PROVIDER));
            throw new KDException(errorCode, number);
        }
        AppInfo info = SerializationUtils.fromJsonString(infoStr, AppInfo.class);
        if (StringUtils.isBlank(info.getNumber())) {
            info = null;
        }
        return info;
    }

    /**
     * 获取应用菜单信息
     *
     * @param number 应用number
     */
    @Override
    public List<AppMenuInfo> getAppMenusInfoByAppId(String number) {
        String infoStr = runtimeMetadataShareService.getAppMenusInfoByAppId(number);
        List<AppMenuInfo> menus = new ArrayList<>(10);
        if (StringUtils.isBlank(infoStr)) {
            // Missing menu metadata is only logged at info level; the method still returns a
            // mutable empty list.
            logger.info("应用【" + number + "】运行期菜单元数据不存在。");
        } else {
            menus = SerializationUtils.fromJsonStringToList(infoStr, AppMenuInfo.class);
        }
        // Filters the list in place in both branches, so blacklisted menus never reach callers,
        // including getAppMenuInfo.
        removeByBlacklist(number, menus);
        return menus;
    }

    /**
     * Removes blacklisted menus from the caller's list in place. Any exception is logged and
     * swallowed, leaving the list as filtered so far.
     */
    private void removeByBlacklist(String appNumber, List<AppMenuInfo> menus) {
        try {
            // A null or empty list returns at once, so no service lookups happen for apps without
            // menus.
            if (Utils.isListEmpty(menus)) {
                return;
            }
            RunModeService runModeService = ServiceFactory.getService(RunModeService.class);
            //获取当前运行模式下实体黑名单过滤。
            int product = runModeService.getRunModeCode();
            // The run-mode code selects which entity blacklist applies to this app; its entries
            // are matched against each menu's form id.
            List<String> formBlacklist = runModeService.loadEntityBlacklistByAppNumber(product, appNumber);

            //获取产品黑名单配置
            ICoreProductSettingService productService = ServiceFactory.getService(ICoreProductSettingService.class);
            // Product form blacklist entries are matched against form ids, while menu blacklist
            // entries are matched against menu ids.
            List<String> blackForms = productService.getFormBlackListByAppId(appNumber);
            // 获取菜单黑名单信息
            List<String> blackMenuIds = productService.getAppMenuBlackList(appNumber);

            // The first pass runs only when the run-mode list has entries. The second pass then
            // checks that same list again together with the two product lists, skipping a null
            // list.
            if (Utils.isListNotEmpty(formBlacklist)) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                for (Iterator<AppMenuInfo> it = menus.iterator(); it.hasNext(); ) {
                    AppMenuInfo menu = it.next();
                    if (formBlacklist.contains(menu.getFormId())) {
                        it.remove();
                    }
                }
            }
            // Example: run-mode list [f1], product forms [f2], menu ids [m3]; menus (m1,f1),
            // (m2,f2), (m3,f4), (m4,f5). The first pass drops m1, the second drops m2 and m3, and
            // only m4 remains.
            if (Utils.isListNotEmpty(blackForms) || Utils.isListNotEmpty(blackMenuIds)) {
                for (Iterator<AppMenuInfo> it = menus.iterator(); it.hasNext(); ) {
                    AppMenuInfo menu = it.next();
                    if (formBlacklist != null && formBlacklist.contains(menu.getFormId())
                            || blackForms != null && blackForms.contains(menu.getFormId())
                            || blackMenuIds != null && blackMenuIds.contains(menu.getId())) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged with the app number and not rethrown, so a blacklist service
            // error never stops menus from loading.
            logger.error(String.format("根据运行模式应用{%s}表单黑名单去掉菜单出错", appNumber), e);
        }
    }

    /**
     * 获取应用菜单信息
     *
     * @param appNumber 应用number
     * @param menuId    菜单id
     */
    @Override
    public AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        List<AppMenuInfo> menus = getAppMenusInfoByAppId(appNumber);
        // A null list throws; an empty list, or one with no matching id, falls through and returns
        // null.
        if (menus == null) {
            ErrorCode errorCode = new ErrorCode("bos.appMetaDataNotExist",
                    ResManager.loadKDString("应用%1$s的运行期菜单%2$s不存在。", "EntityMetadataShareProvider_2", BOS_SHAREMETADATA_PROVIDER));
            throw new KDException(errorCode, appNumber, menuId);
        }
        AppMenuInfo menu = null;
        for (AppMenuInfo menuInfo : menus) {
            // The first menu whose id equals menuId wins. Because the list is already
            // blacklist-filtered, a blacklisted menu is reported as absent (null).
            if (menuInfo.getId().equals(menuId)) {
                menu = menuInfo;
                break;
            }
        }
        return menu;
    }

    @Override
    public String getAppNumberById(String id) {
        // Delegates straight to MetadataService without the null check used in
        // getDataEntityOperationKeys.
        return metadataService.getAppNumberById(id);
    }

}
