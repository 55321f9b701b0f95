/*
 * Reads shared runtime metadata from the meta database route: form and entity runtime data,
 * version stamps, operation lists, table definitions, plugin scripts, and app and menu deployment
 * info. Most public reads check a ShareMetaCacheUtils distributed cache first. On a miss they
 * query a gray-group table (the base name suffixed with the current app group), then fall back to
 * the base table or to defaultGroup when the current group is gray. Each query routed through
 * getShareMetaData first resolves an extension app id; when one exists it reads the matching _fork
 * table filtered by FBizAppId, and reruns on the base table if the handler returns null. When form
 * or entity data is still missing, rebuildRuntimeMeta regenerates it and the read is repeated
 * once.
 */
package kd.bos.service.sharemeta;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaRebuilder;
import kd.bos.metadata.dao.ShareMetaCacheUtils;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.ShareMetaAppConfigService;

class MetadataShareServiceReader {
	private static final String T_META_ENTITYDESIGN = "t_meta_entitydesign";

	private static final String T_META_ENTITY = "T_META_ENTITY";

	private static final String T_META_FORMDESIGN = "T_META_FORMDESIGN";

	private static final String T_META_FORM = "T_META_FORM";

	private static final String FTYPE = ":FTYPE";
 
	private static final String FNUMBER = ":FNUMBER";
	
	private static final String FKEY = ":FKEY";

	private static final String DESCRIPTION = "description";

	private static final String ERROR_S = "Error:%s";
	
	private static final String FAPPID = ":FAPPID";

	private static final Log log = LogFactory.getLog(MetadataShareServiceReader.class);
	
	/**
	 * Each %s is filled with a table name through String.format before the query runs; the second
	 * SQL also takes a pre-quoted id list in place of its IN contents.
	 */
	private static final String SQL_METABIZAPPID="select meta.FBizAppId from %s meta where meta.FNumber = ?";
	private  static final String SQL_SELECT_FLOCALEID="SELECT FLOCALEID,FNAME,FDESCRIPTION FROM %s WHERE FAPPID = ?";
	private  static final String SQL_SELECT_FLOCALEID_FID="SELECT FID,FLOCALEID,FNAME,FDESCRIPTION,FFORMNAME FROM %s WHERE FID in (%s)";
	/**
	 * Every query except the batch version lookup runs through this hook rather than calling DB
	 * directly. It is protected and non-final, so a subclass or a test can swap in a different
	 * query function with the same signature.
	 */
	protected IMetaShareDBQuery dbQuery = DB::query;

	/**
	 * Reads one form runtime record of the given type and control key through queryMeta.
	 */
	public String loadFormRuntimeMeta(String number, short type, String key) {
		String meta = queryMeta(number, key, RuntimeMetaType.valueOf(type), T_META_FORM);
		if (StringUtils.isBlank(meta)) {
			// Only these five form types trigger a rebuild on a miss; any other type returns the
			// blank value as read. After the rebuild the query runs once more, and a second miss
			// is returned as is.
			if ((RuntimeMetaType.List.getValue() == type) || (RuntimeMetaType.Config.getValue() == type)
					|| (RuntimeMetaType.Form.getValue() == type) || (RuntimeMetaType.MobList.getValue() == type)
					|| (RuntimeMetaType.Client.getValue() == type)) {
				rebuildRuntimeMeta(number);
				meta = queryMeta(number, key, RuntimeMetaType.valueOf(type), T_META_FORM);
			}
		}
		return meta;
	}

	/**
	 * Same read-then-rebuild flow as loadFormRuntimeMeta, but against T_META_ENTITY, and only the
	 * Entity type triggers a rebuild.
	 */
	public String loadEntityRuntimeMeta(String entityNumber, int entityMetaType, String key) {
		String metaStr = queryMeta(entityNumber, key, RuntimeMetaType.valueOf(entityMetaType), T_META_ENTITY);
		if (StringUtils.isBlank(metaStr)) {
			if (entityMetaType == RuntimeMetaType.Entity.getValue()) {
				rebuildRuntimeMeta(entityNumber);
				metaStr = queryMeta(entityNumber, key, RuntimeMetaType.valueOf(entityMetaType), T_META_ENTITY);
			}
		}
		return metaStr;
	}

	public String getRuntimeFormMetaVersion(String number) {
		// The result is memoized through ThreadCache under "FV." plus the number, so repeated
		// calls with the same number reuse the first result.
		return (String) ThreadCache.get("FV." + number, () -> {
			String redisMetaVer = ShareMetaCacheUtils.getFormMetaVersion(number);
			// Lookup order is the distributed version cache, then the Version row in T_META_FORM
			// (gray table first), then a rebuild and one more read. Whatever that yields, even
			// null, is written back to the version cache.
			if (StringUtils.isBlank(redisMetaVer)) {
				redisMetaVer = queryMeta(number, number, RuntimeMetaType.Version, T_META_FORM);
				if (StringUtils.isBlank(redisMetaVer)) {
					rebuildRuntimeMeta(number);
					redisMetaVer = queryMeta(number, number, RuntimeMetaType.Version, T_META_FORM);
				}
				ShareMetaCacheUtils.setFormMetaVersion(number, redisMetaVer);
			}
			// A missing version becomes the empty string, so callers never receive null from this
			// method.
			return redisMetaVer == null ? "" : redisMetaVer;
		});
	}

	/**
	 * Returns an empty map for null or empty input. Otherwise numbers found in ThreadCache under
	 * "DBMETA.FV." are copied into the result directly.
	 */
	public Map<String, String> batchLoadRuntimeFormMetaVersion(Collection<String> numbers) {
		if ((numbers == null) || (numbers.isEmpty())) {
			return Collections.emptyMap();
		}
		Map<String, String> result = new HashMap<>(numbers.size());
		Set<String> notFounds = new HashSet<>(10);
		for (String number : numbers) {
			Object ver = ThreadCache.get("DBMETA.FV." + number);
			if (ver == null) {
				notFounds.add(number);
			} else {
				result.put(number, ver.toString());
			}
		}
		// When any number is missing from ThreadCache, the query covers the whole numbers
		// collection. Every row it returns is cached under "DBMETA.FV." and overwrites the result
		// entry. Numbers with no Version row stay absent from the returned map.
		if (!notFounds.isEmpty()) {
			Map<String, String> datas = doQueryRuntimeFormMetaVersion(numbers);
			for (Map.Entry<String, String> it : datas.entrySet()) {
				ThreadCache.put("DBMETA.FV." + it.getKey(), it.getValue());
			}
			result.putAll(datas);
		}
		return result;
	}

	/**
	 * Builds one SELECT with an IN list on FNUMBER and maps each FNUMBER to its FDATA. It reads
	 * the base T_META_FORM table only and skips the fork lookup in getShareMetaData.
	 */
	private Map<String, String> doQueryRuntimeFormMetaVersion(Collection<String> numbers) {
		SqlBuilder builder = new SqlBuilder();
		builder.append("SELECT FNUMBER,FDATA FROM T_META_FORM WHERE ");

		// 不增灰，直接查询原表
		builder.append(" FTYPE = ?",
				new SqlParameter(FTYPE, Types.SMALLINT, Integer.valueOf(RuntimeMetaType.Version.getValue())));
		builder.append(" AND ");

		// For example, numbers {a, b} give a query filtered on FTYPE = ? AND FNUMBER IN (a, b);
		// numbers absent from the table produce no map entry.
		builder.appendIn("FNUMBER", numbers.toArray());
		return DB.query(DBRoute.meta, builder, rs -> {
			Map<String, String> vers = new HashMap<>(10);
			while (rs.next()) {
				vers.put(rs.getString("FNUMBER"), rs.getString("FDATA"));
			}
			return vers;

		});
	}

	/**
	 * Cache, then gray table, then base table when in a gray group. doQueryMetaData never returns
	 * null, so a miss is cached as the empty string. Because the entry is blank, the next call
	 * queries the database again.
	 */
	private String queryMeta(String number, String key, RuntimeMetaType type, String tableName) {
		String val = ShareMetaCacheUtils.getDistributeCache(number, key, type.getValue());
		if (StringUtils.isBlank(val)) {
			val = doQueryMetaData(number, key, type, getGrayTableName(tableName));
			if (StringUtils.isBlank(val)) {
				if (isGrayGroup()) {
					val = doQueryMetaData(number, key, type, tableName);
				}
			}
			ShareMetaCacheUtils.putDistributeCache(number, key, type.getValue(), val);
		}
		return val;
	}

	/**
	 * Returns every Operate FDATA row for the entity number, or an empty list when there are none.
	 */
	public List<String> loadEntityAllOperationMeta(String number) {
		return doQueryMetaDatas(number, RuntimeMetaType.Operate);
	}

	/**
	 * The list is cached as a JSON string under the fixed key "netCtrl". On a cache hit it is
	 * deserialized back into a List; on a miss it is queried, and even an empty result is
	 * serialized and cached.
	 */
	public List<String> loadEntityNetCtrlOperationMeta(String number) {
		String val = ShareMetaCacheUtils.getDistributeCache(number, "netCtrl",
				RuntimeMetaType.NetCtrlOperate.getValue());
		List<String> netCtrlOperationMeta = null;
		if (StringUtils.isBlank(val)) {
			netCtrlOperationMeta = doQueryMetaDatas(number, RuntimeMetaType.NetCtrlOperate);
			val = SerializationUtils.toJsonString(netCtrlOperationMeta);
			ShareMetaCacheUtils.putDistributeCache(number, "netCtrl", RuntimeMetaType.NetCtrlOperate.getValue(), val);
		} else {
			netCtrlOperationMeta = SerializationUtils.fromJsonString(val, List.class);
		}
		return netCtrlOperationMeta;
	}

	/**
	 * Unlike doQueryMetaData, this reads all matching rows from the gray entity table and never
	 * falls back to the base table by app group.
	 */
	private List<String> doQueryMetaDatas(String number, RuntimeMetaType type) {
		String tableName = getGrayTableName(T_META_ENTITY);
		String sql = String.format("select FDATA from %s where FNUMBER = ? and FTYPE = ?", tableName);
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
		params[1] = new SqlParameter(FTYPE, Types.SMALLINT, Integer.valueOf(type.getValue()));
		ResultSetHandler<List<String>> callBackHanlder = rs -> {
			List<String> list1 = new ArrayList<>();
			try {
				while (rs.next()) {
					list1.add(rs.getString(1));
				}
				// Returning null for an empty result makes getShareMetaData retry on the base
				// table after a fork query finds nothing. The null is then turned into an empty
				// list below.
				if (!list1.isEmpty()) {
					return list1;
				}
			} catch (SQLException e) {
				throw new KDException(e, BosErrorCode.sQL,
						String.format(ERROR_S, e.getMessage()));
			}
			return null;
		};
		List<String> list = getShareMetaData(number, tableName, sql, params, callBackHanlder);
		if (list == null) {
			list = new ArrayList<>();
		}
		return list;
	}

	/**
	 * Maps a runtime table name to its design table, which holds the FBizAppId column. Only the
	 * exact names T_META_ENTITY and T_META_FORM match, so gray-suffixed or app table names get ""
	 * when canNull is true; with canNull false, any other name throws a KDException.
	 */
	private String getDesginTable(String runTimeTableName,boolean canNull) {
		if (runTimeTableName.equals(T_META_ENTITY))
			return T_META_ENTITYDESIGN;
		if (runTimeTableName.equals(T_META_FORM))
			return T_META_FORMDESIGN;
		if(!canNull) {
			 throw new KDException(BosErrorCode.bOS,
					 String.format(ResManager.loadKDString("表名错误%s","MetadataShareServiceReader_0","bos-sharemetadata-provider"), runTimeTableName));
		}
		return "";
	}

	/**
	 * Central query path with fork support. The extension app id comes from getMetaAppId; a null
	 * id means no fork, and the SQL runs as given.
	 */
	private <T> T getShareMetaData(String number, String tableName, String sql, SqlParameter[] parameters,
			ResultSetHandler<T> callBackHandler) {

		DBRoute route = DBRoute.meta;
		// With a blank design table, getMetaAppId treats the number itself as the biz app id; this
		// is the case for app runtime tables and gray-suffixed names.
		String extAppId = getMetaAppId(number, getDesginTable(tableName, true));
		T data;
		if (extAppId == null) {
			data = dbQuery.query(route, sql, parameters, callBackHandler);
		} else {
			// Example: "select FDATA from T_META_FORM where FNUMBER = ? and FTYPE = ?" becomes
			// "select FDATA from T_META_FORM_fork where FNUMBER = ? and FTYPE = ? and FBizAppId =
			// ? ". The replace swaps every occurrence of tableName, including one inside a longer
			// name.
			String forkSql = sql.replace(tableName, tableName + "_fork");
			// The filter goes in front of an ORDER BY, if the SQL has one, and names the column by
			// the fork table's alias A where the SQL gives it one, as the menu SQL's joins need.
			int orderBy = forkSql.indexOf(" ORDER BY ");
			String filter = forkSql.contains(tableName + "_fork A ") ? " and A.FBizAppId = ? " : " and FBizAppId = ? ";
			forkSql = orderBy < 0 ? forkSql + filter : forkSql.substring(0, orderBy) + filter + forkSql.substring(orderBy);

			// The FBizAppId value is appended last because its "?" is the last one in the SQL.
			SqlParameter[] newParams = new SqlParameter[parameters.length + 1];
			System.arraycopy(parameters, 0, newParams, 0, parameters.length);
			newParams[parameters.length] = new SqlParameter(":FBizAppId", Types.VARCHAR, extAppId);
			data = dbQuery.query(route, forkSql, newParams, callBackHandler);
			// Only a null handler result triggers the base-table retry. An empty string or empty
			// collection from the fork query is returned as is.
			if (data == null) {
				data = dbQuery.query(route, sql, parameters, callBackHandler);
			}
		}
		return data;
	}

	/**
	 * Rebuilds runtime metadata for the number with a MetaRebuilder for the current app group.
	 */
	protected void rebuildRuntimeMeta(String number) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		MetaRebuilder mr = new MetaRebuilder(appGroup);
		try {
			mr.rebuildRuntimeMetaByNumber(number);
		} catch (KDException e) {
			// Only a metaNotFound error in a gray group is retried, with defaultGroup. Any other
			// error, or a miss outside a gray group, is rethrown. An error from the retry
			// propagates unchanged.
			if (e.getErrorCode().getCode().equals(BosErrorCode.metaNotFound.getCode())) {
				if (isGrayGroup()) {
					mr = new MetaRebuilder("defaultGroup");
					mr.rebuildRuntimeMetaByNumber(number);
					return;
				}
			}
			throw e;
		}
	}

	/**
	 * With a non-empty control key the query also filters on FKEY. Either way only the first row's
	 * FDATA is read, and a missing or blank value comes back as "" rather than null.
	 */
	private String doQueryMetaData(String number, String ctlKey, RuntimeMetaType type, String table) {
		String sql;
		SqlParameter[] params;
		// Parameters bind to the "?" marks in array order: number, then key when present, then the
		// type value.
		if (StringUtils.isNotEmpty(ctlKey)) {
			sql = String.format("select FDATA from %s where FNUMBER = ? and FKEY = ? and FTYPE = ?",
					table);
			params = new SqlParameter[3];
			params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
			params[1] = new SqlParameter("FKEY", Types.VARCHAR, ctlKey);
			params[2] = new SqlParameter(FTYPE, Types.SMALLINT, Integer.valueOf(type.getValue()));
		} else {
			sql = String.format("select FDATA from %s where FNUMBER = ? and FTYPE = ?", table);
			params = new SqlParameter[2];
			params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
			params[1] = new SqlParameter(FTYPE, Types.SMALLINT, Integer.valueOf(type.getValue()));
		}
		ResultSetHandler<String> callBackHandler = rs -> {
			String sFdata = null;
			try {
				if (rs.next()) {
					sFdata = rs.getString(1);
				}
			} catch (SQLException e) {
				throw new KDException(e, BosErrorCode.sQL,
						String.format(ERROR_S, e.getMessage()));
			}
			return sFdata;
		};
		// The handler returns null when no row exists, which lets getShareMetaData fall back from
		// the fork table to the base table.
		String sRet = getShareMetaData(number, table, sql, params, callBackHandler);
		if (StringUtils.isBlank(sRet)) {
			sRet = "";
		}
		return sRet;
	}

	/**
	 * Resolves the extension app id for a number. With a design table it first reads the row's
	 * FBizAppId; without one the number is used as the biz app id.
	 */
	private String getMetaAppId(String number, String table) {
		String bizAppId;
		String sql;


		if (StringUtils.isNotBlank(table)) {
			sql = String.format(SQL_METABIZAPPID, table);
			SqlParameter[] params = new SqlParameter[1];
			params[0] = new SqlParameter(FNUMBER, Types.VARCHAR, number);
			bizAppId = queryDB(DBRoute.meta, sql, params);
		} else {
			bizAppId = number;
		}
		// The service lookup is memoized per biz app id through ThreadCache under "ExtAppId.". A
		// null answer is stored as "1", so "no extension app" is cached too and this method then
		// returns null.
		String extAppId = (String) ThreadCache.get("ExtAppId." + bizAppId, () -> {
			ShareMetaAppConfigService service = ServiceFactory
					.getService(ShareMetaAppConfigService.class);
			String ext = service.getExtAppId(bizAppId);
			if (ext == null) {
				ext = "1";
			}
			return ext;
		});
		if ("1".equals(extAppId)) {
			return null;
		}
		return extAppId;
	}

	/**
	 * Tries the gray form design table first and, if that yields a blank id, the gray entity
	 * design table. The result is memoized under "ExtAppId." plus formID.
	 */
	public String getMetaAppId(String formID) {
		return (String) ThreadCache.get("ExtAppId." + formID, () -> {
			String extAppId = getMetaAppId(formID, getGrayTableName(T_META_FORMDESIGN));
			if (StringUtils.isBlank(extAppId)) {
				extAppId = getMetaAppId(formID, getGrayTableName(T_META_ENTITYDESIGN));
			}
			return extAppId;
		});
	}

	/**
	 * Reads FExtAppId for the current request's account and the given biz app id. The parameter
	 * names do not matter because values bind to the "?" marks by position.
	 */
	String getExtAppId(String bizAppId) {
		String sql = "Select FExtAppId from T_META_BizAppConfig where FAccountid = ? and FBizAppId = ? ";
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter("FAccountID", Types.VARCHAR, RequestContext.get().getAccountId());
		params[1] = new SqlParameter(FNUMBER, Types.VARCHAR, bizAppId);
		return queryDB(DBRoute.meta, sql, params);
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query returns no
	 * rows. SQLException is wrapped in a KDException with the sql error code.
	 */
	private String queryDB(DBRoute route, String sql, SqlParameter[] params) {
		ResultSetHandler<Object> callBackHanlder = rs -> {
			Object sFdata = null;
			try {
				if (rs.next()) {
					sFdata = rs.getString(1);
				}
			} catch (SQLException e) {
				throw new KDException(e, BosErrorCode.sQL,
						String.format(ERROR_S, e.getMessage()));
			}
			return sFdata;
		};
		return (String) dbQuery.query(route, sql, params, callBackHanlder);
	}

	/**
	 * Both the cache number and the cache key are the script key. The null check here, not a blank
	 * check, means a cached empty string is returned without querying again.
	 */
	public String loadFormPluginScript(String number, String key) {
		RuntimeMetaType type = RuntimeMetaType.FormPluginScript;
		String val = ShareMetaCacheUtils.getDistributeCache(key, key, type.getValue());
		if (val == null) {
			val = doQueryScriptMeta(key);
			ShareMetaCacheUtils.putDistributeCache(key, key, type.getValue(), val);
		}
		return val;
	}

	/**
	 * Looks up the script by FCLASSNAME using the key. The result is null when no row matches, and
	 * "" for an empty key without any query.
	 */
	private String doQueryScriptMeta(String ctlKey) {
		if (StringUtils.isNotEmpty(ctlKey)) {
			String sql = "select FSCRIPTCONTEXT_TAG from t_meta_pluginscript where FCLASSNAME = ?";
			SqlParameter[] params = { new SqlParameter(FKEY, Types.VARCHAR, ctlKey) };
			return dbQuery.query(DBRoute.meta, sql, params, rs -> {
				String data = null;
				try {
					if (rs.next()) {
						data = rs.getString(1);
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL,
							String.format(ERROR_S, e.getMessage()));
				}
				return data;
			});
		}

		return "";
	}

	/**
	 * Example: with gray group "g1", T_META_FORM becomes "T_META_FORM_g1". Outside a gray group
	 * the name is returned unchanged.
	 */
	private String getGrayTableName(String tabName) {
		String appGroup = AppGroupUtils.getCurrentAppGroup();
		if (isGrayGroup()) {
			return String.format("%s_%s", tabName, appGroup);
		}
		return tabName;
	}

	private boolean isGrayGroup() {
		return AppGroupUtils.isGrayGroup();
	}

	/**
	 * Result is cached per entity number and entity key as the JSON form of the TableDefine. Only
	 * a null cache read triggers the database query.
	 */
	public String loadTableDefine(String entityNumber, String entityKey) {

		String val = ShareMetaCacheUtils.getDistributeCache(entityNumber, entityKey,
				RuntimeMetaType.TableDefine.getValue());
		if (val == null) {
			SqlParameter[] parameters = new SqlParameter[2];
			parameters[0] = new SqlParameter(":FId", Types.VARCHAR, entityNumber);
			parameters[1] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);

			TableDefine tableDefine = loadTableDefine(parameters);
			val = SerializationUtils.toJsonString(tableDefine);
			ShareMetaCacheUtils.putDistributeCache(entityNumber, entityKey, RuntimeMetaType.TableDefine.getValue(), val);
		}
		return val;
	}

	/**
	 * Each parameter name without its leading ":" becomes a column filter. For example, ":FId" and
	 * ":FEntityKey" give "WHERE FId = ?  AND FEntityKey = ? ". Only the first matching row is
	 * mapped, and null is returned when none match.
	 */
	private TableDefine loadTableDefine(SqlParameter[] parameters) {
		StringBuilder sql = new StringBuilder("SELECT FId, FEntityKey, FTableId FROM T_META_EntityInfo ");
		for (int i = 0; i < parameters.length; i++) {
			if (i == 0) {
				sql.append("WHERE ");
			} else {
				sql.append(" AND ");
			}
			sql.append(parameters[i].getName().substring(1)).append(" = ? ");
		}
		ResultSetHandler<TableDefine> action = rs -> {
			TableDefine tableDefine = null;
			if (rs.next()) {
				tableDefine = new TableDefine();
				tableDefine.setEntityNumber(rs.getString("FId"));
				tableDefine.setEntityKey(rs.getString("FEntityKey"));
				tableDefine.setTableId(rs.getLong("FTableId"));
			}
			return tableDefine;
		};
		return dbQuery.query(DBRoute.meta, sql.toString(), parameters, action);
	}

	/**
	 * The table id is its own cache number and key; for example, 42 gives "42". A null tableId
	 * formats as "null".
	 */
	public String loadTableDefine(Long tableId) {

		String key = String.format("%s", tableId);
		String val = ShareMetaCacheUtils.getDistributeCache(key, key, RuntimeMetaType.TableDefine.getValue());
		if (val == null) {
			SqlParameter[] parameters = new SqlParameter[1];
			parameters[0] = new SqlParameter(":FTableId", Types.BIGINT, tableId);
			TableDefine tableDefine = loadTableDefine(parameters);
			val = SerializationUtils.toJsonString(tableDefine);
			ShareMetaCacheUtils.putDistributeCache(key, key, RuntimeMetaType.TableDefine.getValue(), val);
		}
		return val;
	}

	/**
	 * Returns false for every formId.
	 */
	public boolean isPrivateMeta(String formId) {
		return false;
	}

	// 取得应用相关信息，优先取部署表（T_META_APPRUNTIME）中的信息，查不到时通过BizAppService获取
	public String loadAppInfo(String appGroup, String appid) {
		// The app id is both the cache number and the cache key. A KDException from BizAppService
		// is only logged, so the method then returns whatever blank value queryAppMeta gave.
		String metaStr = queryAppMeta(appid, appid, RuntimeMetaType.App, appGroup);
		if (StringUtils.isBlank(metaStr)) {

			try {
				BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
				metaStr = bizAppService.getAppRuntimeInfo(appid);
			} catch (KDException ex) {
				log.error("使用AppMetadataCache获取非运行时应用元数据！number=" + appid, ex);
			}

		}
		return metaStr;
	}

	// 取得应用下的菜单信息及绑定单据信息
	public String getAppMenusInfoByAppId(String number) {
		// Menus are cached under the key number + ".menus", apart from the app info cached under
		// the number itself.
		String metaStr = queryAppMeta(number, number + ".menus", RuntimeMetaType.AppMenu,
				AppGroupUtils.getCurrentAppGroup());
		if (StringUtils.isBlank(metaStr)) {

			try {
				BizAppService bizAppService = ServiceFactory.getService(BizAppService.class);
				metaStr = bizAppService.getAppRuntimeMenusInfo(number);
			} catch (KDException ex) {
				log.error("使用AppMetadataCache获取非运行时应用元数据！number=" + number, ex);
			}

		}
		return metaStr;
	}

	/**
	 * Uses the app metadata cache. For App it queries the given group, then defaultGroup if the
	 * current group is gray. For AppMenu, "[]" also counts as empty and triggers the same
	 * fallback. Other types are not queried and yield the cached value.
	 */
	private String queryAppMeta(String number, String key, RuntimeMetaType type, String appGroup) {
		String val = ShareMetaCacheUtils.getAppmetaDistributeCache(number, key, type.getValue());
		if (StringUtils.isBlank(val)) {

			if (RuntimeMetaType.App == type) {
				val = doQueryAppMeta(number, appGroup);
				if (StringUtils.isBlank(val)) {
					if (isGrayGroup()) {
						val = doQueryAppMeta(number, "defaultGroup");
					}
				}
			} else if (RuntimeMetaType.AppMenu == type) {
				val = doQueryAppMenuMetaByAppId(number, appGroup);
				if (StringUtils.isBlank(val) || "[]".equals(val)) {
					if (isGrayGroup()) {
						val = doQueryAppMenuMetaByAppId(number, "defaultGroup");
					}
				}
			}

			// Only non-null results are cached; an empty string is still stored.
			if (val != null) {
				ShareMetaCacheUtils.putAppmetaDistributeCache(number, key, type.getValue(), val);
			}
		}
		return val;
	}

	/**
	 * The entry is added only when StringUtils.isNotBlank accepts the value, so blank columns
	 * leave no key in the JSON.
	 */
	private void putNotNull(Map<String, Object> map, String key, Object data) {
		if (StringUtils.isNotBlank(data)) {
			map.put(key, data);
		}
	}

	/**
	 * Collects one LocaleString per key, adding each locale's text to it. Rows for several locales
	 * merge into one multilingual value, and a later row for the same locale replaces the earlier
	 * text.
	 */
	private void putNotNullLangObj(Map<String, Object> map, String key, String localeId, Object data) {
		if (StringUtils.isNotBlank(data)) {
			LocaleString langObj = (LocaleString) map.get(key);
			if (langObj != null) {
				langObj.setItem(localeId, (String) data);
			} else {
				langObj = new LocaleString(localeId, (String) data);
				map.put(key, langObj);
			}
		}
	}

	/**
	 * Builds the app JSON from the first T_META_APPRUNTIME row of the group, then merges the
	 * localized name and description from the _L table. Returns null when no row or no field was
	 * found.
	 */
	private String doQueryAppMeta(String number, String appGroup) {
		// 查询部署信息
		String selectFields = "FAPPID,FID,FSEQ,FCLOUDID,FCLOUDNUM,FDBROUTE,FIMAGE,FHOMEID,FHOMENUM,FOPENTYPE,FALLUSERAPP,FUSERTYPE,FORGFUNC,FDATA";
		String tableName = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME");
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append(selectFields).append(" FROM ").append(tableName).append(" WHERE FAPPID = ?");
		String sql = sb.toString();
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(FAPPID, Types.VARCHAR, number);
		ResultSetHandler<JSONObject> callBackHanlder = rs -> {
			JSONObject obj = null;
			if (rs.next()) {
				obj = new JSONObject();

				String appId = rs.getString("FAPPID");
				putNotNull(obj, "number", appId);
				putNotNull(obj, "appId", appId);

				String id = rs.getString("FID");
				putNotNull(obj, "id", id);

				// 缓存应用ID与编码的对应关系
				AppReader.updateAppNumberAndIdCache(id, number);

				Short seq = rs.getShort("FSEQ");
				putNotNull(obj, "seq", seq);

				String cloudId = rs.getString("FCLOUDID");
				putNotNull(obj, "cloudId", cloudId);

				String cloudNum = rs.getString("FCLOUDNUM");
				putNotNull(obj, "cloudNum", cloudNum);

				String dbRoute = rs.getString("FDBROUTE");
				putNotNull(obj, "dbRoute", dbRoute);

				String image = rs.getString("FIMAGE");
				putNotNull(obj, "image", image);

				String homeId = rs.getString("FHOMEID");
				putNotNull(obj, "homeId", homeId);

				String homeNum = rs.getString("FHOMENUM");
				putNotNull(obj, "homeNum", homeNum);

				String openType = rs.getString("FOPENTYPE");
				putNotNull(obj, "openType", openType);

				boolean allUserApp = rs.getBoolean("FALLUSERAPP");
				putNotNull(obj, "allUserApp", allUserApp);

				String userType = rs.getString("FUSERTYPE");
				putNotNull(obj, "userType", userType);

				String orgFunc = rs.getString("FORGFUNC");
				putNotNull(obj, "orgFunc", orgFunc);

				String data = rs.getString("FDATA");
				putNotNull(obj, "data", data);
			}
			return obj;
		};
		JSONObject sRet = getShareMetaData(number, tableName, sql, params, callBackHanlder);

		// 语言信息
		if (StringUtils.isNotBlank(sRet)) {
			tableName = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_APPRUNTIME_L");
			String langSql = String.format(SQL_SELECT_FLOCALEID, tableName);
			SqlParameter[] parameters = { new SqlParameter(FAPPID, Types.VARCHAR, number) };
			ResultSetHandler<Object> callBackLangHanlder = rs -> {
				while (rs.next()) {
					String localeId = rs.getString("FLOCALEID");
					if (StringUtils.isNotBlank(localeId)) {
						String name = rs.getString("FNAME");
						putNotNullLangObj(sRet, "name", localeId, name);

						String description = rs.getString("FDESCRIPTION");
						putNotNullLangObj(sRet, DESCRIPTION, localeId, description);
					}
				}
				return null;
			};
			getShareMetaData(number, tableName, langSql, parameters, callBackLangHanlder);
		}

		// An app row whose fields are all blank produces an empty JSONObject, which is turned into
		// null here like a missing row.
		return sRet == null || sRet.size() <= 0 ? null : sRet.toJSONString();
	}

	// 取得部署域中应用下菜单及绑定单据信息
	private String doQueryAppMenuMetaByAppId(String appNumber, String appGroup) {
		StringBuilder sb = new StringBuilder();
		String tableName = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME");
		sb.append(
				"SELECT A.FID,A.FAPPID,A.FSEQ,A.FFORMID,A.FPARAMTYPE,A.FPARAMS,A.FOPENTYPE,A.FPERMISSION,A.FPARENTID,A.FNAVIVECTOR,A.FSHORTCUTICON,A.FDATA,C.FNUMBER ")
				.append(" FROM ").append(tableName).append(" A left join ")
				.append(AppGroupUtils.getAppGroupTableName(appGroup, T_META_FORMDESIGN)).append(" B")
				.append(" ON A.FFORMID = B.FNUMBER left join ")
				.append(AppGroupUtils.getAppGroupTableName(appGroup, "T_META_ENTITYDESIGN")).append(" C")
				.append(" ON B.FENTITYID = C.FID").append(" WHERE FAPPID = ?").append(" ORDER BY FSEQ,FID");

		String sql = sb.toString();
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(FAPPID, Types.VARCHAR, appNumber);
		ResultSetHandler<Map<String, JSONObject>> callBackHanlder = rs -> {
			Map<String, JSONObject> objs = null;
			while (rs.next()) {
				JSONObject obj = new JSONObject();

				String id = rs.getString("FID");
				putNotNull(obj, "id", id);

				String appId = rs.getString("FAPPID");
				putNotNull(obj, "appId", appId);

				Short seq = rs.getShort("FSEQ");
				putNotNull(obj, "seq", seq);

				String formId = rs.getString("FFORMID");
				putNotNull(obj, "formId", formId);

				String entityNumber = rs.getString("FNUMBER");
				putNotNull(obj, "entityNumber", entityNumber);

				String paramType = rs.getString("FPARAMTYPE");
				putNotNull(obj, "paramType", paramType);

				String parameters = rs.getString("FPARAMS");
				putNotNull(obj, "params", parameters);

				String openType = rs.getString("FOPENTYPE");
				putNotNull(obj, "openType", openType);

				String permission = rs.getString("FPERMISSION");
				putNotNull(obj, "permission", permission);

				String parentId = rs.getString("FPARENTID");
				putNotNull(obj, "parentId", parentId);

				String naviVector = rs.getString("FNAVIVECTOR");
				putNotNull(obj, "naviVector", naviVector);

				String shortcutIcon = rs.getString("FSHORTCUTICON");
				putNotNull(obj, "shortcutIcon", shortcutIcon);

				String data = rs.getString("FDATA");
				putNotNull(obj, "data", data);

				if (objs == null) {
					objs = new LinkedHashMap<>(); // 保持菜单顺序
				}
				objs.put(id, obj);
			}
			return objs;
		};
		Map<String, JSONObject> menus = getShareMetaData(appNumber, tableName, sql, params, callBackHanlder);

		// 语言信息
		if (StringUtils.isNotBlank(menus)) {
			// Example: menu ids m1 and m2 give "'m1','m2'", which is placed directly inside the IN
			// list of the language SQL.
			String ids = "'" + String.join("','", menus.keySet()) + "'";
			tableName = AppGroupUtils.getAppGroupTableName(appGroup, "T_META_MENURUNTIME_L");
			String langSql = String.format(SQL_SELECT_FLOCALEID_FID, tableName, ids);
			// Returning the map once a row is read stops getShareMetaData from rerunning the query
			// on the base table; with no fork rows, null lets it read the base table's names.
			ResultSetHandler<Object> callBackLangHanlder = rs -> {
				Object read = null;
				while (rs.next()) {
					read = menus;
					String localeId = rs.getString("FLOCALEID");
					String id = rs.getString("FID");
					if (StringUtils.isNotBlank(localeId) && StringUtils.isNotBlank(id)) {
						JSONObject sRet = menus.get(id);
						String name = rs.getString("FNAME");
						putNotNullLangObj(sRet, "name", localeId, name);

						String description = rs.getString("FDESCRIPTION");
						putNotNullLangObj(sRet, DESCRIPTION, localeId, description);

						String formName = rs.getString("FFORMNAME");
						putNotNullLangObj(sRet, "formName", localeId, formName);
					}
				}
				return read;
			};
			// No parameters are passed because the ids are already in the SQL. A fork query still
			// adds its FBizAppId value as the only parameter.
			getShareMetaData(appNumber, tableName, langSql, new SqlParameter[0], callBackLangHanlder);
		}

		return getReturnMenus(appNumber, appGroup, menus);
	}

	/**
	 * Tells a missing app apart from an app without menus. With no menu rows it returns "[]" if
	 * the app info exists, else "". Otherwise it returns the collection's string form, for example
	 * "[{...}, {...}]" for two menus.
	 */
	private String getReturnMenus(String appNumber, String appGroup, Map<String, JSONObject> menus) {
		String rt = "";
		if (menus == null) {
			// 判断如果应用存在，则返回[]，否则返回空串
			String appInfo = queryAppMeta(appNumber, appNumber, RuntimeMetaType.App, appGroup);
			if (appInfo != null) {
				rt = "[]";
			}
		} else {
			rt = menus.values().toString();
		}
		return rt;
	}

	/**
	 * Lists the distinct biz app ids that have fork rows for the entity number, reading the
	 * gray-suffixed fork table. For example, group "g1" gives T_META_ENTITY_fork_g1. Returns an
	 * empty list when none exist.
	 */
	public List<String> getExtAppIds(String number) {
		String sql = "select distinct fbizappid from " + getGrayTableName("T_META_ENTITY_fork") + " where fnumber = ? ";
		SqlParameter[] sqlParameters = { new SqlParameter(":number", Types.VARCHAR, number) };
		return dbQuery.query(DBRoute.meta, sql, sqlParameters, rs -> {
			List<String> list = new ArrayList<>(16);
			while (rs.next()) {
				list.add(rs.getString("fbizappid"));
			}
			return list;
		});

	}

}
