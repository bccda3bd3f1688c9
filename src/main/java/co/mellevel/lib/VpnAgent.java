package co.mellevel.lib;

/**
 * The VPN controller, with only the members the exit and disconnect screens call; the VPN core
 * brings the rest.
 */
public class VpnAgent {
    private static VpnAgent instance;
    private boolean connected;

    public static synchronized VpnAgent getInstance() {
        if (instance == null) {
            instance = new VpnAgent();
        }
        return instance;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }
}
