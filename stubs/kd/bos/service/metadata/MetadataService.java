package kd.bos.service.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform's metadata service interface, which the host hands in.
 */
public interface MetadataService {
    Map<String, List<String>> getDataEntityOperationKeys(Collection<String> entityNumbers);

    Set<String> loadPermissionItems(String entityNumber);

    String getAppNumberById(String id);
}
