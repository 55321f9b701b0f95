package kd.bos.sharemeta.example;

import java.util.List;

import kd.bos.mservice.runmode.RunModeService;
import kd.bos.product.ICoreProductSettingService;

/**
 * The host's run-mode and product services as they answer for the example's data: no entity or
 * menu is blacklisted, and the product leaves out the form demo_report.
 */
public class ExampleHostServices implements RunModeService, ICoreProductSettingService {
    @Override
    public int getRunModeCode() {
        return 1;
    }

    @Override
    public List<String> loadEntityBlacklistByAppNumber(int runModeCode, String appNumber) {
        return List.of();
    }

    @Override
    public List<String> getFormBlackListByAppId(String appNumber) {
        // Blacklisted for every app number alike, so a menu whose form is demo_report is left out
        // of any app's menus.
        return List.of("demo_report");
    }

    @Override
    public List<String> getAppMenuBlackList(String appNumber) {
        return List.of();
    }
}
