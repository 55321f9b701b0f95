package kd.bos.entity;

/**
 * Stand-in for the host platform's entity metadata cache: asks this module's entity provider.
 */
public class EntityMetadataCache {
    public static PermissionControlType getPermissionControlType(String entityNumber) {
        return new EntityMetadataShareProvider().getPermissionControlType(entityNumber);
    }
}
