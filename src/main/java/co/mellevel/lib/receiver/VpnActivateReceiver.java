/*
 * Relays integer state codes from send() to every registered listener through
 * LocalBroadcastManager. Each register call wraps the listener in its own receiver and files it in
 * a map keyed by that listener, so unregister can find the exact receiver to remove. A screen must
 * unregister with the same listener object it registered.
 */
package co.mellevel.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the VPN agent's state codes to the screens that listen: 3/2 tunnel up/down, 18/17 VPN
 * service up/down, 19 consent granted. They stay inside the app, so a local broadcast carries them.
 */
public class VpnActivateReceiver extends BroadcastReceiver {
    private static final String ACTION = "co.mellevel.lib.action.VPN_ACTIVATE";
    private static final String EXTRA_CODE = "code";
    /**
     * Holds one entry per listener, so a second register with the same listener replaces the
     * stored receiver; register each listener once.
     */
    private static final Map<ActivateListener, VpnActivateReceiver> receivers = new HashMap<>();
    private final ActivateListener listener;

    public interface ActivateListener {
        void onActivate(int code);
    }

    private VpnActivateReceiver(ActivateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the code extra gives 0, which is none of the listed state codes.
        listener.onActivate(intent.getIntExtra(EXTRA_CODE, 0));
    }

    public static void register(Context context, ActivateListener listener) {
        VpnActivateReceiver receiver = new VpnActivateReceiver(listener);
        receivers.put(listener, receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void unregister(Context context, ActivateListener listener) {
        VpnActivateReceiver receiver = receivers.remove(listener);
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public static void send(Context context, int code) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_CODE, code));
    }
}
