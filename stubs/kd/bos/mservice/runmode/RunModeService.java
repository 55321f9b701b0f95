package kd.bos.mservice.runmode;

import java.util.List;

/**
 * Stand-in for the host platform's run mode service interface, which the host hands in.
 */
public interface RunModeService {
    int getRunModeCode();

    List<String> loadEntityBlacklistByAppNumber(int runModeCode, String appNumber);
}
