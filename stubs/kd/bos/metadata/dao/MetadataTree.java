package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's metadata tree: root nodes, then the extensions filled in.
 */
public class MetadataTree {
    final List<MetadataNode> rootNodes;
    final List<ExtMetadataNode> extendNodes = new ArrayList<>();

    public MetadataTree(List<MetadataNode> rootNodes) {
        this.rootNodes = rootNodes;
    }

    public void fillExtends(List<ExtMetadataNode> nodes) {
        extendNodes.addAll(nodes);
    }
}
