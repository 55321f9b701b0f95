package kd.bos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.devportal.api.BizAppService;
import kd.bos.mservice.runmode.RunModeService;
import kd.bos.product.ICoreProductSettingService;

/**
 * The host's run-mode, product and business app services, with blacklists per app number that a
 * test sets. An app number ending in "_fail" makes the run-mode service fail; the business app
 * service knows no app.
 */
public class HostServices implements RunModeService, ICoreProductSettingService, BizAppService {
    /**
     * These maps are static and never cleared between tests, so each test puts its blacklists
     * under app numbers of its own.
     */
    public static final Map<String, List<String>> runModeForms = new HashMap<>();
    public static final Map<String, List<String>> productForms = new HashMap<>();
    public static final Map<String, List<String>> productMenus = new HashMap<>();

    @Override
    public int getRunModeCode() {
        return 1;
    }

    @Override
    public List<String> loadEntityBlacklistByAppNumber(int runModeCode, String appNumber) {
        // Lets a test check that menus are still returned when the run-mode blacklist cannot be
        // read.
        if (appNumber.endsWith("_fail")) {
            throw new IllegalStateException("run mode service down");
        }
        // getOrDefault gives null, not the empty list, for an app number put with a null value;
        // some tests rely on callers coping with that.
        return runModeForms.getOrDefault(appNumber, List.of());
    }

    @Override
    public List<String> getFormBlackListByAppId(String appNumber) {
        return productForms.getOrDefault(appNumber, List.of());
    }

    @Override
    public List<String> getAppMenuBlackList(String appNumber) {
        return productMenus.getOrDefault(appNumber, List.of());
    }

    @Override
    public String getAppRuntimeInfo(String appNumber) {
        // Knows no app: null for every app number.
        return null;
    }

    @Override
    public String getAppRuntimeMenusInfo(String appNumber) {
        return null;
    }
}
