package guiManager;

import java.io.Serializable;

/**
 * Serializable pair of user and system strings describing a device.
 */
public class DeviceString implements Serializable {
    /**
     * Both strings are kept as given and have no setters, so the pair is fixed after construction.
     */
    private String userStr;
    private String sysStr;

    public DeviceString(String deviceUserStr, String deviceSystemStr) {
        userStr = deviceUserStr;
        sysStr = deviceSystemStr;
    }

    public String getUserStr() {
        return userStr;
    }

    public String getSysStr() {
        return sysStr;
    }
}
