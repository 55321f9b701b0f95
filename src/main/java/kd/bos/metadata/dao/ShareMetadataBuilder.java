/*
 * Builds the runtime variants of a shared form: one merged metadata object per extension owner,
 * each paired with a build context and stored in a ShareMetaBuildContextHolder. Subclasses supply
 * the query for all extension rows of a master, the base metadata reader, the number lookup and
 * the designer entity type. buildRuntimeMetaList loads the rows and groups them by parent, then
 * fillShareExtend walks down from the current node and sorts each descendant into a chain keyed by
 * "kingdee" or its biz app id. For each chain the inheritance-path templates and the current
 * node's ancestors become the tree roots, the chain is applied as extensions, and the reader
 * builds the merged result.
 */
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.ShareMetaBuildContext;
import kd.bos.metadata.ShareMetaBuildContextHolder;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.ShareMetaAppConfigService;

public abstract class ShareMetadataBuilder {

    private static final String SQL_PARENTID =
        "select FId,FParentID, FDATA, FVERSION from %s where FID in('%s') ";

    private static final String SQL_INHERITPATH = "select FId,FInheritPath from %s where FID  = ? ";

    /**
     * Set by the caller; isGrayDeploy treats a blank value and "defaultGroup" alike as not gray.
     */
    private String appGroup;

    public String getAppGroup() {
        return this.appGroup;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    protected boolean isGrayDeploy() {
        return StringUtils.isNotBlank(getAppGroup()) && !"defaultGroup".equals(getAppGroup());
    }

    /**
     * Run with :FMasterID and :FID both bound to the master id; its rows must carry FMasterID,
     * FID, FParentID, FData, FISV, FBizAppId and FType, which the handler reads.
     */
    protected abstract String getAllMetaSql();

    protected abstract AbstractMetadata readBaseMeta(String metaId);

    protected abstract String getNumberById(String metaId);

    public static String getMetaBizAppId(String bizAppId) {
        ShareMetaAppConfigService service = ServiceFactory.getService(ShareMetaAppConfigService.class);
        return service.getExtAppId(bizAppId);
    }

    /**
     * Returns an empty holder when the base metadata of currentMetaId cannot be read, and throws
     * KDException when that id is not among the queried rows.
     */
    public ShareMetaBuildContextHolder buildRuntimeMetaList(String masterId, String currentMetaId) {
        String sql = getAllMetaSql();
        SqlParameter[] sqlParameters =
            {new SqlParameter(":FMasterID", Types.VARCHAR, masterId), new SqlParameter(":FID", Types.VARCHAR, masterId)};
        List<ExtMetadataNode> listAll = DB.query(DBRoute.meta, sql, sqlParameters, rs -> {
            List<ExtMetadataNode> metadataList = new ArrayList<>(rs.getRow());
            while (rs.next()) {
                ExtMetadataNode childMeta = new ExtMetadataNode(rs.getString("FMasterID"), rs.getString("FID"),
                    rs.getString("FParentID"), rs.getString("FData"));
                childMeta.setIsv(rs.getString("FISV"));
                childMeta.setBizappId(rs.getString("FBizAppId"));
                childMeta.setDevType(rs.getString("FType"));
                metadataList.add(childMeta);
            }
            return metadataList;
        });
        // Its model type selects the serializer used for every chain below.
        AbstractMetadata metadata = readBaseMeta(currentMetaId);
        if (metadata == null) {
            return new ShareMetaBuildContextHolder();
        }
        // 按父亲id归类
        Map<String, List<ExtMetadataNode>> mapExt = new HashMap<>();
        listAll.forEach(o -> {
            mapExt.computeIfAbsent(o.getParentId(), k -> new ArrayList<>()).add(o);
        });
        Map<String, List<ExtMetadataNode>> mapListAll = new HashMap<>();

        // The first row whose id equals currentMetaId seeds the chain under its own key and starts
        // the descendant walk.
        Optional<ExtMetadataNode> first = listAll.stream()
            .filter(o -> o.getId().equals(currentMetaId))
            .findFirst();
        ExtMetadataNode parentNode = null;
        if (first.isPresent()) {
            parentNode = first.get();
            String key = getExtMetaKey(parentNode);
            List<ExtMetadataNode> listParent = new ArrayList<>();
            listParent.add(parentNode);
            mapListAll.put(key, listParent);
            fillShareExtend(parentNode, mapExt, mapListAll);
            MetadataSerializer serializer = new MetadataSerializer(metadata.getModelType());
            MetadataReader reader = new MetadataReader();
            // The number and the inheritance templates depend only on masterId, so they are
            // fetched once before the loop.
            String number = getNumberById(masterId);
            ShareMetaBuildContextHolder holder = new ShareMetaBuildContextHolder();
            List<MetadataNode> templateRootNodes = getParentNodes(masterId);
            for (Map.Entry<String, List<ExtMetadataNode>> entry : mapListAll.entrySet()) {
                // 找出所有的父级的节点
                List<MetadataNode> rootNodes = getParentNodesList(listAll, parentNode.clone());
                // Template nodes from the inheritance path go in front, so the tree gets them
                // before the current node and its ancestors.
                rootNodes.addAll(0, templateRootNodes);
                MetadataTree tree = new MetadataTree(rootNodes);
                // The same node objects sit in several chains of mapListAll, so each tree is given
                // its own copies.
                tree.fillExtends(cloneList(entry.getValue()));
                AbstractMetadata formAllMeta = reader.buildMetadata(serializer.getBinder(), tree);
                // The context is built before setId(masterId), so its id is the one the reader
                // produced, not masterId.
                ShareMetaBuildContext context = getShareMetaBuildContext(number, entry.getValue(), formAllMeta);

                formAllMeta.setId(masterId);
                holder.put(formAllMeta, context);
            }
            return holder;
        } else {
            throw new KDException(BosErrorCode.bOS,
                ResManager.loadKDString("元数据异常，未找到当前元数据。", "ShareMetadataBuilder_0",
                    "bos-sharemetadata-provider"));
        }
    }

    protected abstract IDataEntityType getDesignerMetaType();

    /**
     * Reads the comma-separated FInheritPath of the master row from the designer table, then loads
     * each row whose id is in that path; e.g. path p1,p2 becomes in('p1','p2'). With no master row
     * the path is empty.
     */
    private List<MetadataNode> getParentNodes(String masterId) {
        IDataEntityType designerMetaType = getDesignerMetaType();
        String tableName = designerMetaType.getAlias();
        String sqlInherit = String.format(SQL_INHERITPATH, tableName);
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FID", Types.VARCHAR, masterId)};
        String path = DB.query(getDbRoute(designerMetaType), sqlInherit, params, rs -> {
            if (rs.next()) {
                return rs.getString("FInheritPath");
            }
            return "";
        });
        String sql = String.format(SQL_PARENTID, tableName, path.replace(",", "','"));

        params = new SqlParameter[0];
        ResultSetHandler<List<MetadataNode>> action = new ResultSetHandler<List<MetadataNode>>() {
            @Override
            public List<MetadataNode> handle(ResultSet rs) throws Exception {
                List<MetadataNode> list = new ArrayList<>(10);
                while (rs.next()) {
                    String id = rs.getString("FId");
                    String parentId = rs.getString("FParentID");
                    String version = rs.getString("FVERSION");
                    MetadataNode node = new MetadataNode(id, parentId, rs.getString("FDATA"), true);
                    node.setVersion(version);
                    list.add(node);
                }
                return list;
            }
        };

        return DB.query(getDbRoute(designerMetaType), sql, params, action);
    }

    /**
     * A blank DB route key on the entity type falls back to the meta route.
     */
    private DBRoute getDbRoute(IDataEntityType metaType) {
        String dbRouteKey = metaType.getDBRouteKey();
        return StringUtils.isBlank(dbRouteKey) ? DBRoute.meta : DBRoute.of(dbRouteKey);
    }

    /**
     * Returns the starting node first, then its ancestors upward. The walk ends at a blank parent
     * id or at a parent missing from listAll. In the second case the parent id of that node's copy
     * is cleared so it acts as a root; the nodes of listAll stay as read.
     */
    private List<MetadataNode> getParentNodesList(List<ExtMetadataNode> listAll, ExtMetadataNode parentNode) {
        List<MetadataNode> nodes = new ArrayList<>();
        Map<String, ExtMetadataNode> mapNodes = new HashMap<>();
        listAll.forEach(o -> {
            // computeIfAbsent keeps the first row seen for a repeated id.
            mapNodes.computeIfAbsent(o.getId(), k -> o);
        });
        nodes.add(parentNode.clone());
        // 找出所有的父级的节点
        while (StringUtils.isNotBlank(parentNode.getParentId())) {
            ExtMetadataNode temp = mapNodes.get(parentNode.getParentId());
            if (temp == null) {
                nodes.get(nodes.size() - 1).setParentId("");
                break;
            }
            parentNode = temp;
            nodes.add(parentNode.clone());
        }
        return nodes;
    }

    /**
     * Hook called last by getShareMetaBuildContext; empty here, a subclass may add fields to the
     * context for the given number and merged metadata.
     */
    protected void setShareMetaBuildContext(String metaNumber, AbstractMetadata formAllMeta,
        ShareMetaBuildContext context) {

    }

    private ShareMetaBuildContext getShareMetaBuildContext(String metaNumber, List<ExtMetadataNode> nodeList,
        AbstractMetadata formAllMeta) {
        ShareMetaBuildContext shareMetaBuildContext = new ShareMetaBuildContext();
        shareMetaBuildContext.setId(formAllMeta.getId());
        // With no chain nodes the context describes the merged metadata itself; otherwise id, biz
        // app id, ISV and dev type come from the node added last to the chain.
        if (nodeList.isEmpty()) {
            shareMetaBuildContext.setLastId(formAllMeta.getId());
            shareMetaBuildContext.setExtAppId(formAllMeta.getBizappId());
            shareMetaBuildContext.setIsv(formAllMeta.getIsv());
            shareMetaBuildContext.setDevType(formAllMeta.getDevType());
        } else {
            ExtMetadataNode lastMeta = nodeList.get(nodeList.size() - 1);
            shareMetaBuildContext.setLastId(lastMeta.getId());
            shareMetaBuildContext.setExtAppId(lastMeta.getBizappId());
            shareMetaBuildContext.setIsv(lastMeta.getIsv());
            shareMetaBuildContext.setDevType(lastMeta.getDevType());
        }
        setShareMetaBuildContext(metaNumber, formAllMeta, shareMetaBuildContext);
        return shareMetaBuildContext;
    }

    private List<ExtMetadataNode> cloneList(List<ExtMetadataNode> list) {
        List<ExtMetadataNode> cloneList = new ArrayList<>(list.size());
        for (ExtMetadataNode extMetadataNode : list) {
            cloneList.add(extMetadataNode.clone());
        }
        return cloneList;
    }

    /**
     * Depth-first walk from currentNode: each child joins the chain of its own key, and a chain
     * created for a new key starts as a copy of the parent's chain. E.g. current C (kingdee) gives
     * kingdee [C]; its child E1 of app A gives A [C, E1]; E1's child E2 of app B gives B [C, E1,
     * E2].
     */
    private void fillShareExtend(ExtMetadataNode currentNode, Map<String, List<ExtMetadataNode>> mapExt,
        Map<String, List<ExtMetadataNode>> mapListAll) {
        if (!mapExt.containsKey(currentNode.getId())) {
            return;
        }
        for (ExtMetadataNode child : mapExt.get(currentNode.getId())) {
            String key = getExtMetaKey(child);
            // The copy is taken only when the key is first seen, so nodes later added to the
            // parent's chain are not carried over.
            List<ExtMetadataNode> list = mapListAll.computeIfAbsent(key, k -> {
                List<ExtMetadataNode> newList = new ArrayList<>();
                if (mapListAll.containsKey(getExtMetaKey(currentNode))) {
                    newList.addAll(mapListAll.get(getExtMetaKey(currentNode)));
                }
                return newList;
            });
            list.add(child);
            if (mapExt.containsKey(child.getId())) {
                fillShareExtend(child, mapExt, mapListAll);
            }
        }
    }

    /**
     * An ISV of kingdee, null or empty puts the node under the key "kingdee"; any other ISV groups
     * it by biz app id, so one app's extensions share a chain whatever their ISV.
     */
    private String getExtMetaKey(ExtMetadataNode child) {
        String key;
        if (isKingdee(child.getIsv())) {
            key = "kingdee";
        } else {
            key = child.getBizappId();
        }
        return key;
    }

    private boolean isKingdee(String isv) {
        return "kingdee".equals(isv) || StringUtils.isEmpty(isv);
    }

}
