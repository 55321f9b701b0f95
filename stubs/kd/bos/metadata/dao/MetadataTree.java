package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Stand-in for the host platform's metadata tree: root nodes, then the extensions filled in. The
 * root nodes are linked by id, so each id is given once and a parent id is blank or names another
 * root node.
 */
public class MetadataTree {
    final List<MetadataNode> rootNodes;
    final List<ExtMetadataNode> extendNodes = new ArrayList<>();

    public MetadataTree(List<MetadataNode> rootNodes) {
        this.rootNodes = rootNodes;
        Set<String> ids = new HashSet<>();
        rootNodes.forEach(node -> {
            if (!ids.add(node.getId())) {
                throw new IllegalArgumentException("node " + node.getId() + " given twice");
            }
        });
        rootNodes.forEach(node -> {
            if (StringUtils.isNotBlank(node.getParentId()) && !ids.contains(node.getParentId())) {
                throw new IllegalArgumentException("parent " + node.getParentId() + " of node " + node.getId() + " not found");
            }
        });
    }

    public void fillExtends(List<ExtMetadataNode> nodes) {
        extendNodes.addAll(nodes);
    }
}
