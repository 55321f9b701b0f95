package kd.bos.product;

import java.util.List;

/**
 * Stand-in for the host platform's product settings service interface, which the host hands in.
 */
public interface ICoreProductSettingService {
    List<String> getFormBlackListByAppId(String appNumber);

    List<String> getAppMenuBlackList(String appNumber);
}
