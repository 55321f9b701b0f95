package kd.bos.service.metadata;

/**
 * Stand-in for the host platform's ext app config service interface, which this module implements.
 */
public interface ShareMetaAppConfigService {
    String getExtAppId(String bizAppId);
}
