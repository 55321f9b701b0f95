package kd.bos.service.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's runtime metadata service interface, which this module
 * implements.
 */
public interface RuntimeMetadataShareService {
    String loadFormRuntimeMeta(String number, short type, String key);

    String loadEntityRuntimeMeta(String number, int type, String key);

    String getRuntimeMetadataVersion(String number);

    Map<String, String> batchLoadRuntimeMetadataVersion(Collection<String> numbers);

    List<String> loadEntityAllOperationMeta(String number);

    List<String> loadEntityNetCtrlOperationMeta(String number);

    String loadFormPluginScriptMeta(String formId, String key);

    String loadTableDefine(String entityNumber, String entityKey);

    String loadTableDefine(Long tableId);

    String loadAppInfo(String number);

    String getAppMenusInfoByAppId(String number);

    String getMetaISV(String number);

    List<String> getExtAppIds(String number);

    String getEntityNumberById(String id);

    void removeCache(String number);
}
