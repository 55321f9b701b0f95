package kd.bos.service.sharemeta;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * The query that MetadataShareServiceReader runs its reads through; DB::query by default.
 */
@FunctionalInterface
public interface IMetaShareDBQuery {
	<T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler);
}
