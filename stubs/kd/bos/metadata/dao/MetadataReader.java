package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

/**
 * Stand-in for the host platform's metadata reader: a plain merge, taking the id, biz app, ISV
 * and dev type of the last extension, or of the last root node when there is none.
 */
public class MetadataReader {
    public AbstractMetadata buildMetadata(String binder, MetadataTree tree) {
        AbstractMetadata metadata = new AbstractMetadata() {
        };
        metadata.setModelType(binder);
        MetadataNode last = tree.extendNodes.isEmpty() ? tree.rootNodes.get(tree.rootNodes.size() - 1)
                : tree.extendNodes.get(tree.extendNodes.size() - 1);
        metadata.setId(last.getId());
        if (last instanceof ExtMetadataNode ext) {
            metadata.setBizappId(ext.getBizappId());
            metadata.setIsv(ext.getIsv());
            metadata.setDevType(ext.getDevType());
        }
        return metadata;
    }
}
