package co.mellevel.lib;

/**
 * A VPN server from the server list: its country, and the address, proto ("tcp" or "udp") and key
 * that a tunnel to it needs.
 */
public class VpnNode {
    final String country;
    final String ip;
    final int port;
    final String proto;
    final String key;

    /**
     * Only code in this package makes nodes: the parsed list and the custom server.
     */
    VpnNode(String country, String ip, int port, String proto, String key) {
        this.country = country;
        this.ip = ip;
        this.port = port;
        this.proto = proto;
        this.key = key;
    }

    public String getCountry() {
        return country;
    }
}
