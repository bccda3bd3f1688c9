/*
 * Holds the API paths of an activated account behind getters alone; the class never assigns its
 * fields, so an instance made with the default constructor returns null from every getter.
 */
package co.mellevel.lib.account;

/**
 * The paths an activated account is given for its own API calls.
 */
public class AccountInfo {
    private String activatePath;
    private String remainPath;
    private String connRecordPath;
    private String serverPingPath;
    private String serversListOptPath;

    public String getActivatePath() {
        return activatePath;
    }

    public String getRemainPath() {
        return remainPath;
    }

    public String getConnRecordPath() {
        return connRecordPath;
    }

    public String getServerPingPath() {
        return serverPingPath;
    }

    public String getServersListOptPath() {
        return serversListOptPath;
    }
}
