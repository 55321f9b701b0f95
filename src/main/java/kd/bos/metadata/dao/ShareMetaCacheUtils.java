/*
 * Reads, writes and clears metadata strings in the distributed "sharemeta" cache, scoped by the
 * current account id and app group. Form and app entries are fields inside a type string built
 * from one number, each field key made of an ext app id, a meta type and the caller's key. Form
 * versions sit under plain keys of their own. Form calls resolve the ext app id through
 * RuntimeMetadataShareService and app calls through ShareMetaAppConfigService.
 */
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.RuntimeMetadataShareService;
import kd.bos.service.metadata.ShareMetaAppConfigService;

public class ShareMetaCacheUtils {

    /**
     * Type string for form entries: account id, app group, number; e.g. account a1, group g and
     * form bill give a1_meta_g_bill.
     */
    private static final String STR_META_STR = "%s_meta_%s_%s";

    private static final String STR_APPMETA_STR = "%s_appmeta_%s_%s";

    private static final String STR_METAVERSION_STR = "%s_metaversion_%s_%s";

    static String CacheType_Meta = "meta";

    static String CacheType_AppMeta = "appmeta";

    /**
     * The "sharemeta" region with a high-availability policy is fetched from the factory on each
     * call; this class keeps no instance.
     */
    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("sharemeta",
            new DistributeCacheHAPolicy());
    }

    private static String getMetaISV(String number) {
        RuntimeMetadataShareService service = ServiceFactory.getService(RuntimeMetadataShareService.class);
        return service.getMetaISV(number);
    }

    private static String getExtAppId(String appId) {
        ShareMetaAppConfigService service = ServiceFactory.getService(ShareMetaAppConfigService.class);
        return service.getExtAppId(appId);
    }

    private static List<String> getExtAppIds(String number) {
        RuntimeMetadataShareService service = ServiceFactory.getService(RuntimeMetadataShareService.class);
        return service.getExtAppIds(number);
    }

    /**
     * The ext app id part of the field key is the form's ISV, so a get matches only a put made
     * while the same ISV was reported.
     */
    public static String getDistributeCache(String number, String key, int metaType) {
        DistributeSessionlessCache cache = getCache();
        String extAppId = getMetaISV(number);
        return (String)cache.get(getCacheType(number), getCacheKey(extAppId, key, metaType));
    }

    public static void putDistributeCache(String number, String key, int metaType, String val) {
        // Null values are never written; the call returns without touching the cache.
        if (null == val) {
            return;
        }
        DistributeSessionlessCache cache = getCache();
        String extAppId = getMetaISV(number);
        cache.put(getCacheType(number), getCacheKey(extAppId, key, metaType), val);
    }

    public static String getAppmetaDistributeCache(String appNumber, String key, int metaType) {
        DistributeSessionlessCache cache = getCache();
        String extAppId = getExtAppId(appNumber);
        return (String)cache.get(getAppCacheType(appNumber), getCacheKey(extAppId, key, metaType));
    }

    public static void putAppmetaDistributeCache(String appNumber, String key, int metaType, String val) {
        if (null == val) {
            return;
        }
        DistributeSessionlessCache cache = getCache();
        String extAppId = getExtAppId(appNumber);
        cache.put(getAppCacheType(appNumber), getCacheKey(extAppId, key, metaType), val);
    }

    /**
     * Removes the app's appmeta type as a whole rather than single fields, so entries of all keys
     * and meta types put for it go together.
     */
    public static void removeAppmetaDistributeCache(String appNumber) {
        DistributeSessionlessCache cache = getCache();
        cache.removeType(getAppCacheType(appNumber));
    }

    /**
     * The version goes under a plain metaversion key, not a field inside a type, with 5000 passed
     * as the third put argument.
     */
    public static void setFormMetaVersion(String number, String version) {
        DistributeSessionlessCache cache = getCache();
        String cacheKey = getVerCacheType(number);
        cache.put(cacheKey, version, 5000);
    }

    public static String getFormMetaVersion(String number) {
        DistributeSessionlessCache cache = getCache();
        String cacheKey = getVerCacheType(number);
        return (String)cache.get(cacheKey);
    }

    /**
     * Here type is a form number; one field is removed per ext app id listed for it, e.g. ids x
     * and y with metaType 3 and key k remove _x_3_k and _y_3_k.
     */
    public static void removeDistributeCache(String type, String key, int metaType) {
        DistributeSessionlessCache cache = getCache();
        String cacheKey = getCacheType(type);
        List<String> extAppIds = getExtAppIds(type);
        // With no ext app ids, null or empty, only the key without an ext app id is removed.
        if (null == extAppIds || extAppIds.isEmpty()) {
            cache.remove(cacheKey, getCacheKey(null, key, metaType));
        } else {
            extAppIds.forEach(extAppId -> {
                cache.remove(cacheKey, getCacheKey(extAppId, key, metaType));
            });
        }
    }

    /**
     * Both keys of each number go into one remove call; numbers a and b give [meta a, version a,
     * meta b, version b].
     */
    public static void removeDistributeCache(String... numbers) {
        DistributeSessionlessCache cache = getCache();
        String[] cacheKeys = new String[2 * numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            cacheKeys[i * 2] = getCacheType(numbers[i]);
            cacheKeys[i * 2 + 1] = getVerCacheType(numbers[i]);
        }
        cache.remove(cacheKeys);
    }

    /**
     * A null ext app id drops that part: metaType 3 and key k give _3_k, while ext app id x gives
     * _x_3_k.
     */
    private static String getCacheKey(String extAppId, String key, int metaType) {
        if (null == extAppId) {
            return String.format("_%s_%s", metaType, key);
        }
        return String.format("_%s_%s_%s", extAppId, metaType, key);
    }

    /**
     * App group and account id are read from the current context on each call, so one number maps
     * to different types in other accounts or app groups.
     */
    private static String getCacheType(String number) {
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        return getCacheType(appGroup, number);
    }

    private static String getCacheType(String appGroup, String number) {
        String accountId = CacheKeyUtil.getAcctId();
        return String.format(STR_META_STR, accountId, appGroup, number);
    }

    private static String getAppCacheType(String appNumber) {
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        return getAppCacheType(appGroup, appNumber);
    }

    private static String getAppCacheType(String appGroup, String appNumber) {
        String accountId = CacheKeyUtil.getAcctId();
        return String.format(STR_APPMETA_STR, accountId, appGroup, appNumber);
    }

    private static String getVerCacheType(String number) {
        String accountId = CacheKeyUtil.getAcctId();
        String appGroup = AppGroupUtils.getCurrentAppGroup();
        return String.format(STR_METAVERSION_STR, accountId, appGroup, number);
    }

}
