package co.mellevel.lib;

import android.content.Intent;

/**
 * What the VPN agent tells its listeners, always on the main thread. Every method has an empty
 * body, so a listener overrides only what it needs.
 */
public interface VpnConnectionListener {
    /** The server list has loaded. */
    default void onReady() {
    }

    /** A connect request has come in, before the VPN consent is checked. */
    default void onPrepare() {
    }

    /** The system's VPN consent is missing: start this intent for a result. */
    default void onRequestPermission(Intent intent) {
    }

    /** The agent picked this node for a connect without one; false stops the connect. */
    default boolean onNodeChanged(VpnNode node) {
        // False leaves the agent idle. Later listeners are not asked.
        return true;
    }

    /** False stops the connect to this node. */
    default boolean shouldConnect(VpnNode node) {
        return true;
    }

    /**
     * Comes after onPrepare. A retry does not call it again.
     */
    default void onConnecting(VpnNode node) {
    }

    /**
     * Gets the listed node, even when the custom server was dialed.
     */
    default void onConnected(VpnNode node) {
    }

    /** Bytes that came back and went out through the tunnel so far. */
    default void onStatsUpdate(long downBytes, long upBytes) {
    }

    /** Milliseconds the tunnel has been up, and all its bytes both ways. */
    default void onTrafficUpdate(long duration, long totalTraffic) {
    }

    /**
     * Not called by resetConnection, nor after onError.
     */
    default void onDisconnected(VpnNode node) {
    }

    /** True takes the failed attempt as final, with no retry, and onError follows. */
    default boolean interceptError(int error, String message) {
        return false;
    }

    /** The agent is about to try a failed connect once more; false gives up. */
    default boolean onRetry(int error, String message) {
        return true;
    }

    /** The connect failed: the server could not be reached or refused the key. */
    default void onError(int error, String message) {
    }
}
