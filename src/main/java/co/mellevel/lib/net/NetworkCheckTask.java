package co.mellevel.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;

/**
 * Checks the VPN network end to end: once the device has a network, the agent opens a fresh
 * tunnel, and whoever listens to the agent sees it come up or fail.
 */
public class NetworkCheckTask implements Runnable {
    /**
     * volatile: set on the thread that makes the task, cleared on the thread that runs it.
     */
    private static volatile boolean running;
    private final Context context;

    public NetworkCheckTask(Context context) {
        // The application context, so a pending task does not keep a screen alive.
        this.context = context.getApplicationContext();
        // Running from its making, so a screen opened before it starts does not make a second one.
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // With no network there is no tunnel to open: its absence is what the check finds.
            if (network != null && network.isConnected()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The agent is used on the main thread. A tunnel already up is opened
                        // again, so that the check sees one come up.
                        VpnAgent.getInstance().resetConnection();
                        VpnAgent.getInstance().connect();
                    }
                });
            }
        } finally {
            // Cleared in finally, so a check that throws does not block the next one.
            running = false;
        }
    }
}
