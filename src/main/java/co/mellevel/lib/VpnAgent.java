package co.mellevel.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.host.ApiHosts;
import co.mellevel.lib.host.TaskExecutor;
import co.mellevel.lib.receiver.VpnActivateReceiver;
import co.mellevel.lib.stat.StatLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN controller. It loads the server list from the API host, opens a tunnel to a node over
 * the node's proto with its key, reports the tunnel's traffic while it is up, and tells its
 * listeners and VpnActivateReceiver. Its state changes on the main thread only: network work runs
 * on TaskExecutor's threads and hands its results back through the main handler.
 */
public class VpnAgent {
    private static final String TAG = "VpnAgent";
    // Also written by ServerSettingsDialog: ip/port/proto/key of a custom server.
    private static final String PREFS = "vpn.prefs";
    /**
     * Only IDLE lets connect start. CONNECTING lasts until the tunnel's first answer, and
     * CONNECTED lasts until end().
     */
    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    // Error codes for onError: the server did not answer, or refused the key.
    private static final int ERROR_UNREACHABLE = 1;
    private static final int ERROR_REFUSED = 2;
    /**
     * Messages from worker threads. All but MSG_SERVERS carry the sending tunnel as obj.
     */
    private static final int MSG_SERVERS = 1;
    private static final int MSG_UP = 2;
    private static final int MSG_TRAFFIC = 3;
    private static final int MSG_FAILED = 4;
    private static final int MSG_LOST = 5;
    /**
     * Connect and read timeout of the server list download, in milliseconds.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Milliseconds between keepalives, so the listeners get traffic about once a second.
     */
    private static final long STATS_INTERVAL = 1000;
    /**
     * Null until init runs.
     */
    private static VpnAgent instance;

    private final Context context;
    private final List<VpnConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first list loads, and never empty once set, as parseServers rejects an empty
     * list.
     */
    List<VpnNode> nodes;
    private boolean loading;
    /**
     * A connect asked for while the list loads. onServersFetched runs it again with the last node
     * asked for.
     */
    private boolean connectPending;
    private VpnNode pendingNode;
    /**
     * Set when the system consent intent was handed out, so the next connect that gets past the
     * check knows consent was just given.
     */
    private boolean consentRequested;
    private volatile int state = IDLE;
    private VpnNode node;
    private VpnTunnel tunnel;
    /**
     * One retry per connect; connect clears it.
     */
    private boolean retried;
    /**
     * Taken from elapsedRealtime, so changing the wall clock does not skew the duration.
     */
    private long connectedAt;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        @SuppressWarnings("unchecked")
        public boolean handleMessage(Message msg) {
            // The server list belongs to no tunnel, so it is handled before the tunnel check.
            if (msg.what == MSG_SERVERS) {
                onServersFetched((List<VpnNode>) msg.obj, msg.arg1);
            } else if (msg.obj == tunnel) {
                // Results of a tunnel that was closed since are dropped by the check above.
                if (msg.what == MSG_UP) {
                    onTunnelUp();
                } else if (msg.what == MSG_TRAFFIC) {
                    // For example, a tunnel up since 5 seconds ago gives a duration of 5000.
                    long duration = SystemClock.elapsedRealtime() - connectedAt;
                    for (VpnConnectionListener listener : listeners) {
                        listener.onStatsUpdate(tunnel.downBytes, tunnel.upBytes);
                        listener.onTrafficUpdate(duration, tunnel.downBytes + tunnel.upBytes);
                    }
                } else if (msg.what == MSG_FAILED) {
                    onTunnelFailed(msg.arg1);
                } else if (msg.what == MSG_LOST) {
                    disconnect();
                }
            }
            return true;
        }
    });

    private VpnAgent(Context context) {
        this.context = context;
    }

    /**
     * Called from the application's onCreate: makes the agent and starts loading the server list.
     */
    public static void init(Context context) {
        // The application context, so the agent holds no screen. A later init replaces the agent,
        // and the old agent's list results are ignored.
        instance = new VpnAgent(context.getApplicationContext());
        instance.loadServers();
    }

    public static VpnAgent getInstance() {
        return instance;
    }

    /**
     * The server list, or null while it loads.
     */
    public List<VpnNode> getNodes() {
        return nodes;
    }

    public boolean isServerReady() {
        return nodes != null;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public void addListener(VpnConnectionListener listener) {
        // A listener added twice is still told once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnConnectionListener listener) {
        listeners.remove(listener);
    }

    public void logEvent(String event) {
        StatLogger.logEvent(context, event);
    }

    public void logEventWithParam(String event, String key, String value) {
        StatLogger.logEvent(context, event, key, value);
    }

    public void connect() {
        connect(null);
    }

    /**
     * Connects to the node, or with none to the first of the list. While the list is still
     * loading, the connect waits for it.
     */
    public void connect(VpnNode node) {
        // A connect while connecting or connected is ignored.
        if (state != IDLE) {
            return;
        }
        // tell posts the call, so listeners hear of it only after connect has returned.
        tell(new Call() {
            @Override
            void on(VpnConnectionListener listener) {
                listener.onPrepare();
            }
        });
        // Null when the consent is already given. Otherwise this is the intent that asks the user.
        final Intent intent = VpnService.prepare(context);
        if (intent != null) {
            consentRequested = true;
            tell(new Call() {
                @Override
                void on(VpnConnectionListener listener) {
                    listener.onRequestPermission(intent);
                }
            });
            // The connect stops here. A later connect, made with consent given, goes on past this
            // point.
            return;
        }
        if (consentRequested) {
            // The consent asked for before has been given.
            consentRequested = false;
            VpnActivateReceiver.send(context, 19);
        }
        // The request is held until the list arrives. loadServers starts nothing if a load already
        // runs.
        if (nodes == null) {
            connectPending = true;
            pendingNode = node;
            loadServers();
            return;
        }
        if (node == null) {
            // The list is never empty here.
            node = nodes.get(0);
            for (VpnConnectionListener listener : listeners) {
                // A false from any listener cancels with the state still IDLE. Listeners after it
                // are not asked.
                if (!listener.onNodeChanged(node)) {
                    return;
                }
            }
        }
        for (VpnConnectionListener listener : listeners) {
            if (!listener.shouldConnect(node)) {
                return;
            }
        }
        final VpnNode connecting = node;
        // The listed node is kept even when a custom server replaces it for the tunnel, so
        // listeners always see the listed node.
        this.node = node;
        state = CONNECTING;
        retried = false;
        VpnActivateReceiver.send(context, 18);
        tell(new Call() {
            @Override
            void on(VpnConnectionListener listener) {
                listener.onConnecting(connecting);
            }
        });
        openTunnel(customServer(node));
    }

    public void disconnect() {
        // This also drops a connect held for the list, even while idle.
        connectPending = false;
        if (state == IDLE) {
            return;
        }
        // Captured now, since listeners are told later and a connect in between could change node.
        final VpnNode ended = node;
        end();
        tell(new Call() {
            @Override
            void on(VpnConnectionListener listener) {
                listener.onDisconnected(ended);
            }
        });
    }

    /**
     * Drops the tunnel, if any, without telling the listeners: not a user's disconnect, only a
     * clean start for the connect that follows.
     */
    public void resetConnection() {
        connectPending = false;
        if (state != IDLE) {
            end();
        }
    }

    /**
     * Callers make sure the state is not IDLE, so tunnel is set. Once tunnel is cleared, late
     * messages from its thread fail the tunnel check.
     */
    private void end() {
        if (state == CONNECTED) {
            VpnActivateReceiver.send(context, 2);
        }
        VpnActivateReceiver.send(context, 17);
        // Wakes the tunnel's thread from pause, so its loop ends.
        tunnel.close();
        tunnel = null;
        state = IDLE;
    }

    /**
     * The custom server saved by the server settings dialog is used instead of the node while
     * it is set.
     */
    private VpnNode customServer(VpnNode node) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String ip = prefs.getString("ip", null);
        // A null or empty ip means no custom server. The node's country is kept for display.
        if (TextUtils.isEmpty(ip)) {
            return node;
        }
        return new VpnNode(node.country, ip, prefs.getInt("port", 0), prefs.getString("proto", "udp"), prefs.getString("key", ""));
    }

    private void openTunnel(VpnNode server) {
        final VpnTunnel opening = new VpnTunnel(server);
        // Replacing the field first drops every message from an earlier tunnel, such as the
        // attempt being retried.
        tunnel = opening;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A refused key gives ERROR_REFUSED. Any IOException, a timeout included,
                    // gives ERROR_UNREACHABLE.
                    if (!opening.open()) {
                        handler.obtainMessage(MSG_FAILED, ERROR_REFUSED, 0, opening).sendToTarget();
                        return;
                    }
                } catch (IOException e) {
                    Log.w(TAG, "tunnel: " + e);
                    handler.obtainMessage(MSG_FAILED, ERROR_UNREACHABLE, 0, opening).sendToTarget();
                    return;
                }
                handler.obtainMessage(MSG_UP, opening).sendToTarget();
                try {
                    // After the handshake, each round adds the 64-byte keepalive to both counters.
                    do {
                        opening.keepAlive();
                        handler.obtainMessage(MSG_TRAFFIC, opening).sendToTarget();
                    } while (opening.pause(STATS_INTERVAL));
                } catch (IOException | InterruptedException e) {
                    // After a disconnect this message no longer matches tunnel and is dropped.
                    handler.obtainMessage(MSG_LOST, opening).sendToTarget();
                } finally {
                    // Also closes a socket that was opened after a disconnect.
                    opening.close();
                }
            }
        });
    }

    private void onTunnelUp() {
        state = CONNECTED;
        connectedAt = SystemClock.elapsedRealtime();
        // The server actually dialed, which is the custom one when set.
        VpnNode server = tunnel.server;
        // Kept so that the server settings dialog can offer the server last used.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("last_ip", server.ip)
                .putInt("last_port", server.port).putString("last_proto", server.proto)
                .putString("last_key", server.key).apply();
        VpnActivateReceiver.send(context, 3);
        for (VpnConnectionListener listener : listeners) {
            listener.onConnected(node);
        }
    }

    /**
     * A failed attempt is tried once more, unless a listener intercepts the error or refuses the
     * retry; then the listeners get onError.
     */
    private void onTunnelFailed(int error) {
        String message = error == ERROR_REFUSED ? "key refused" : "server unreachable";
        // Only the first failure of a connect is retried.
        boolean retry = !retried;
        // Every listener sees interceptError, even after one has returned true.
        for (VpnConnectionListener listener : listeners) {
            if (listener.interceptError(error, message)) {
                retry = false;
            }
        }
        for (VpnConnectionListener listener : listeners) {
            // Once a listener returns false, the rest are not asked.
            if (retry && !listener.onRetry(error, message)) {
                retry = false;
            }
        }
        if (retry) {
            retried = true;
            // The same server is dialed again without rereading the custom settings. The state
            // stays CONNECTING and onConnecting is not repeated.
            openTunnel(tunnel.server);
            return;
        }
        // The agent is IDLE before onError, so a listener may connect again from it.
        end();
        for (VpnConnectionListener listener : listeners) {
            listener.onError(error, message);
        }
    }

    private void loadServers() {
        // One chain of fetches at a time.
        if (!loading) {
            loading = true;
            // Each host is tried at most once per load.
            fetchServers(ApiHosts.getServerCount());
        }
    }

    /**
     * Fetches the list on a worker thread. The URL is built, and the host switched after a
     * failure, here on the main thread, as ApiHosts is not made for several threads.
     */
    private void fetchServers(final int hostsLeft) {
        // The URL is read here, on the main thread.
        final String url = ApiHosts.getUrl(ApiHosts.UrlType.SERVER_LIST);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<VpnNode> list = null;
                try {
                    list = parseServers(download(url));
                } catch (IOException | JSONException e) {
                    Log.w(TAG, url + ": " + e);
                }
                // hostsLeft counts this attempt. For example, 3 hosts give 2, 1 and 0, and after a
                // third failure the load ends.
                handler.obtainMessage(MSG_SERVERS, hostsLeft - 1, 0, list).sendToTarget();
            }
        });
    }

    private void onServersFetched(List<VpnNode> list, int hostsLeft) {
        // An agent replaced by a later init leaves the hosts alone.
        if (instance != this) {
            return;
        }
        if (list == null) {
            // Each host is tried once; the next load starts over.
            ApiHosts.switchToNextServer();
            if (hostsLeft > 0) {
                fetchServers(hostsLeft);
            } else {
                loading = false;
            }
            return;
        }
        loading = false;
        nodes = list;
        for (VpnConnectionListener listener : listeners) {
            listener.onReady();
        }
        if (connectPending) {
            // Cleared first. With the list set, connect will not hold the request again.
            connectPending = false;
            // A null pendingNode connects to the first node.
            connect(pendingNode);
        }
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // Any status other than 200 fails, so the next host is tried.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 regardless of the response headers.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static List<VpnNode> parseServers(String json) throws JSONException {
        // A missing field in any entry fails the whole list, and the next host is tried.
        JSONArray servers = new JSONObject(json).getJSONArray("servers");
        List<VpnNode> list = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            list.add(new VpnNode(server.getString("country"), server.getString("ip"), server.getInt("port"),
                    server.getString("proto"), server.getString("key")));
        }
        // An empty list counts as a failure, which keeps nodes.get(0) valid.
        if (list.isEmpty()) {
            throw new JSONException("no servers");
        }
        return list;
    }

    private abstract static class Call {
        abstract void on(VpnConnectionListener listener);
    }

    /**
     * Tells every listener on the main thread once the call that caused it has returned, as the
     * screens set their own state right after calling connect or disconnect.
     */
    private void tell(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnConnectionListener listener : listeners) {
                    call.on(listener);
                }
            }
        });
    }
}
