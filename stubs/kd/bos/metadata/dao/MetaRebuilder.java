package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.gray.AppGroupUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the host platform's runtime metadata rebuild. It fails with metaNotFound when the
 * number is in neither design table of the app group; otherwise it writes nothing.
 */
public class MetaRebuilder {
    private final String appGroup;

    public MetaRebuilder(String appGroup) {
        this.appGroup = appGroup;
    }

    public void rebuildRuntimeMetaByNumber(String number) {
        SqlParameter[] params = {new SqlParameter(":FNUMBER", Types.VARCHAR, number)};
        for (String table : new String[] {"T_META_FORMDESIGN", "t_meta_entitydesign"}) {
            String sql = "select FID from " + AppGroupUtils.getAppGroupTableName(appGroup, table) + " where FNUMBER = ?";
            if (DB.query(DBRoute.meta, sql, params, ResultSet::next)) {
                return;
            }
        }
        throw new KDException(BosErrorCode.metaNotFound, number);
    }
}
