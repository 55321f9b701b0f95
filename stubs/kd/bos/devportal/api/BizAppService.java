package kd.bos.devportal.api;

/**
 * Stand-in for the host platform's business app service interface, which the host hands in.
 */
public interface BizAppService {
    String getAppRuntimeInfo(String appNumber);

    String getAppRuntimeMenusInfo(String appNumber);
}
