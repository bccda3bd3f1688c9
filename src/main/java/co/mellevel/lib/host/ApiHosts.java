/*
 * Picks the API host to use and turns it into full endpoint URLs. There are two lists, server
 * hosts and fallback hosts, and each has a current index where -1 means the next read picks an
 * entry at random; adding or replacing hosts resets that index. getUrl and getFallbackUrl append a
 * path chosen by UrlType, and the switch methods move to the next host. The fallback side uses the
 * server list whenever it has no hosts. Every method that touches the lists or indexes, except the
 * two counters, is synchronized on the class.
 */
package co.mellevel.lib.host;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.account.AccountException;
import co.mellevel.lib.account.AccountInfo;
import co.mellevel.lib.account.AccountManager2;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ApiHosts {

    private static Random random = new Random(System.currentTimeMillis());

    private static List<String> serverHosts = new ArrayList<>();

    private static List<String> fallbackHosts = new ArrayList<>();

    private static int serverIndex = -1;

    private static int fallbackIndex = -1;

    public enum UrlType {
        ACTIVATE, SERVER_LIST, REMAIN, CONN_RECORD, SERVER_PING,
        INVITEE_BONUS, INVITER_BONUS, SERVERS_LIST_OPT
    }

    /**
     * Some paths come from the account info and the rest are fixed. If getAccountInfo throws,
     * accountInfo stays null; unless assertions are enabled the switch still runs, so the fixed
     * paths work and the account-based paths throw NullPointerException. An empty host, as
     * returned when there are no servers, yields the bare path.
     */
    private static String buildUrl(String host, UrlType type) {
        AccountInfo accountInfo = null;
        try {
            accountInfo = AccountManager2.getAccountInfo();
        } catch (AccountException e) {
            e.printStackTrace();
        }

        assert accountInfo != null;
        switch (type) {
            case SERVER_LIST:
                host += "/query/servers_list_sdk/";
                break;
            case ACTIVATE:
                host += accountInfo.getActivatePath();
                break;
            case REMAIN:
                host += accountInfo.getRemainPath();
                break;
            case CONN_RECORD:
                host += accountInfo.getConnRecordPath();
                break;
            case SERVER_PING:
                host += accountInfo.getServerPingPath();
                break;
            case INVITER_BONUS:
                host += "/service/inviter_bonus/";
                break;
            case INVITEE_BONUS:
                host += "/service/invitee_bonus/";
                break;
            case SERVERS_LIST_OPT:
                host += accountInfo.getServersListOptPath();
                break;
        }
        return host;
    }

    public static synchronized String getUrl(UrlType type) {
        return buildUrl(getCurrentServerHost(), type);
    }

    public static synchronized String getFallbackUrl(UrlType type) {
        return buildUrl(getCurrentFallbackHost(), type);
    }

    public static synchronized void init(Context context) {
        // addServerHost inserts at the front, so with both keys set the list reads vpn_sdk_api2
        // then vpn_sdk_api; blank or repeated values are skipped.
        String host = VpnUtils.getMetaDataString(context, "vpn_sdk_api", "");
        addServerHost(host);

        addServerHost(VpnUtils.getMetaDataString(context, "vpn_sdk_api2", null));

        addFallbackHost(VpnUtils.getMetaDataString(context, "vpn_sdk_vip", null));
    }

    public static synchronized String getServerHost() {
        // Makes the same pick as getCurrentServerHost, but with a freshly time-seeded Random on
        // each pick; an empty list returns the empty string.
        if (serverIndex == -1 || serverHosts.size() == 0) {
            if (serverHosts.size() == 0) return "";
            serverIndex = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % serverHosts.size();
        }
        return serverHosts.get(serverIndex);
    }

    static synchronized void setServerHosts(List<String> hosts) {
        // Null or empty lists are ignored, keeping the current hosts. A new list resets the index,
        // as an added host does, so the next read picks again within the new size.
        if (hosts != null && hosts.size() > 0) {
            serverIndex = -1;
            serverHosts.clear();
            serverHosts.addAll(hosts);
        }
    }

    public static synchronized void setFallbackHosts(List<String> hosts) {
        if (hosts != null && hosts.size() > 0) {
            fallbackIndex = -1;
            fallbackHosts.clear();
            fallbackHosts.addAll(hosts);
        }
    }

    public static synchronized String getCurrentServerHost() {
        if (serverIndex == -1 || serverHosts.size() == 0) {
            if (serverHosts.size() == 0) return "";
            // This twin of getServerHost uses the shared random. Math.abs of Integer.MIN_VALUE
            // stays negative, so the modulo could yield a negative index.
            serverIndex = Math.abs(random.nextInt()) % serverHosts.size();
        }
        return serverHosts.get(serverIndex);
    }

    /**
     * With no fallback hosts this returns getServerHost, which may pick and store serverIndex as a
     * side effect.
     */
    public static synchronized String getCurrentFallbackHost() {
        if (fallbackIndex == -1 || fallbackHosts.size() == 0) {
            if (fallbackHosts.size() == 0) return getServerHost();
            fallbackIndex = Math.abs(random.nextInt()) % fallbackHosts.size();
        }
        return fallbackHosts.get(fallbackIndex);
    }

    private static synchronized void addServerHost(String host) {
        // Duplicates are dropped; a new host goes first and clears the index, so the next read
        // picks again at random.
        if (!TextUtils.isEmpty(host) && !serverHosts.contains(host)) {
            serverIndex = -1;
            serverHosts.add(0, host);
        }
    }

    private static synchronized void addFallbackHost(String host) {
        if (!TextUtils.isEmpty(host) && !fallbackHosts.contains(host)) {
            fallbackIndex = -1;
            fallbackHosts.add(0, host);
        }
    }

    /**
     * From -1 the index moves to 0, and with three hosts an index of 2 wraps to 0. With an empty
     * list the index becomes 0, and getCurrentServerHost still returns the empty string because it
     * checks the size first. Always returns true.
     */
    public static synchronized boolean switchToNextServer() {
        serverIndex++;
        if (serverIndex >= serverHosts.size()) {
            serverIndex = 0;
        }
        return true;
    }

    /**
     * With no fallback hosts, the server list rotates instead.
     */
    public static synchronized boolean switchToNextFallback() {
        if (fallbackHosts.size() == 0) {
            return switchToNextServer();
        }
        fallbackIndex++;
        if (fallbackIndex >= fallbackHosts.size()) {
            fallbackIndex = 0;
        }
        return true;
    }

    public static int getFallbackCount() {
        return fallbackHosts.size();
    }

    public static int getServerCount() {
        return serverHosts.size();
    }

}
