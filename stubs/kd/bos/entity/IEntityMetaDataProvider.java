package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.org.OrgRelationConfig;

/**
 * Stand-in for the host platform's entity metadata provider interface, which this module
 * implements.
 */
public interface IEntityMetaDataProvider {
    List<String> getFeatureEnabledEntity(String entityNumber, String featureName);

    MainEntityType getDataEntityType(String number);

    String getRuntimeMetadataVersion(String number);

    Map<String, String> batchLoadRuntmeMetadataVersion(Collection<String> numbers);

    RefEntityType getRefEntityType(String number);

    Map<String, RefEntityType> getRefEntityTypes(Collection<String> numbers);

    String getEntityNumberById(String entityId);

    Map<String, Object> getDataEntityOperate(String entityNumber, String operKey);

    List<Map<String, Object>> getDataEntityOperate(String entityNumber);

    /**
     * For each number, the "key" of each operation that getDataEntityOperate gives.
     */
    default Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers) {
        Map<String, List<String>> operationKeys = new HashMap<>();
        for (String entityNumber : entityNumbers) {
            List<String> keys = new ArrayList<>();
            getDataEntityOperate(entityNumber).forEach(operate -> keys.add((String) operate.get("key")));
            operationKeys.put(entityNumber, keys);
        }
        return operationKeys;
    }

    Map<String, List<Map<String, Object>>> getDataEntityNetCtrlOperate(String entityNumber);

    Map<String, OrgRelationConfig> getDataEntityPrincipalRelation(String entityNumber);

    DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties);

    FilterCondition getBaseDataFieldFilterMeta(String entityNumber, String operKey);

    LinkSetElement getLinkSet(String entityNumber);

    CtLinkSetElement getCtLinkSet(String entityNumber);

    String getPluginScripts(String scriptName);

    PermissionControlType getPermissionControlType(String entityNumber);

    Set<String> getPermissionItems(String entityNumber);

    AppInfo getAppInfo(String number);

    List<AppMenuInfo> getAppMenusInfoByAppId(String number);

    AppMenuInfo getAppMenuInfo(String appNumber, String menuId);

    String getAppNumberById(String id);
}
