/*
 * Serves the runtime metadata service from the meta database. getEntityNumberById queries
 * t_meta_entitydesign itself, and removeCache clears the shared cache instead of reading. Each
 * other method hands its arguments to one MetadataShareServiceReader and returns its answer
 * unchanged.
 */
package kd.bos.service.sharemeta;

import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.metadata.dao.ShareMetaCacheUtils;
import kd.bos.service.metadata.RuntimeMetadataShareService;

/**
 * Runtime metadata from the meta database; each read hands on to MetadataShareServiceReader.
 */
public class RuntimeMetadataShareServiceImpl implements RuntimeMetadataShareService {
	/**
	 * A single reader per service object is shared by all calls, and the methods here keep no
	 * state of their own.
	 */
	private final MetadataShareServiceReader reader = new MetadataShareServiceReader();

	@Override
	public String loadFormRuntimeMeta(String number, short type, String key) {
		return reader.loadFormRuntimeMeta(number, type, key);
	}

	@Override
	public String loadEntityRuntimeMeta(String number, int type, String key) {
		return reader.loadEntityRuntimeMeta(number, type, key);
	}

	@Override
	public String getRuntimeMetadataVersion(String number) {
		return reader.getRuntimeFormMetaVersion(number);
	}

	@Override
	public Map<String, String> batchLoadRuntimeMetadataVersion(Collection<String> numbers) {
		return reader.batchLoadRuntimeFormMetaVersion(numbers);
	}

	@Override
	public List<String> loadEntityAllOperationMeta(String number) {
		return reader.loadEntityAllOperationMeta(number);
	}

	@Override
	public List<String> loadEntityNetCtrlOperationMeta(String number) {
		return reader.loadEntityNetCtrlOperationMeta(number);
	}

	@Override
	public String loadFormPluginScriptMeta(String formId, String key) {
		return reader.loadFormPluginScript(formId, key);
	}

	@Override
	public String loadTableDefine(String entityNumber, String entityKey) {
		return reader.loadTableDefine(entityNumber, entityKey);
	}

	@Override
	public String loadTableDefine(Long tableId) {
		return reader.loadTableDefine(tableId);
	}

	@Override
	public String loadAppInfo(String number) {
		// The app group is taken from AppGroupUtils at call time, so the read follows whichever
		// group is in force for this request.
		return reader.loadAppInfo(AppGroupUtils.getCurrentAppGroup(), number);
	}

	@Override
	public String getAppMenusInfoByAppId(String number) {
		return reader.getAppMenusInfoByAppId(number);
	}

	@Override
	public String getMetaISV(String number) {
		return reader.getMetaAppId(number);
	}

	@Override
	public List<String> getExtAppIds(String number) {
		return reader.getExtAppIds(number);
	}

	@Override
	public String getEntityNumberById(String id) {
		SqlParameter[] params = { new SqlParameter(":FID", Types.VARCHAR, id) };
		// Returns the FNUMBER of the first matching design row, or null when no row has that FID.
		// For example, a row ('ID12', 'e12') gives e12 for ID12.
		return DB.query(DBRoute.meta, "select FNUMBER from t_meta_entitydesign where FID = ?", params,
				rs -> rs.next() ? rs.getString(1) : null);
	}

	@Override
	public void removeCache(String number) {
		// Drops the cached entries and the form version kept for this number. As
		// ShareMetaCacheUtilsTest shows, the number's app meta cache entries stay in place.
		ShareMetaCacheUtils.removeDistributeCache(number);
	}
}
