package kd.bos.dataentity.metadata;

/**
 * Stand-in for the host platform's data entity type: its table alias and database route key.
 */
public interface IDataEntityType {
    String getAlias();

    String getDBRouteKey();
}
