package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for WireGuard's GoBackend, whose wireguard-go native library no JVM can load (the rest
 * of the served tunnel package is real). A tunnel is a device's part: this one brings the named
 * tunnel up with a parsed config, or down, answers its state from that and tells the tunnel.
 */
public final class GoBackend {

    private static final Map<String, Config> running = new HashMap<>();

    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    public Set<String> getRunningTunnelNames() {
        synchronized (running) {
            return Collections.unmodifiableSet(new HashSet<>(running.keySet()));
        }
    }

    public Tunnel.State getState(Tunnel tunnel) {
        synchronized (running) {
            return tunnel != null && running.containsKey(tunnel.getName()) ? Tunnel.State.UP : Tunnel.State.DOWN;
        }
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == current) {
            return current;
        }
        if (state == Tunnel.State.UP) {
            if (android.net.VpnService.prepare(context) != null) {
                throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
            }
            if (config == null || config.getPeers().isEmpty()) {
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            }
            synchronized (running) {
                running.put(tunnel.getName(), config);
            }
        } else {
            synchronized (running) {
                running.remove(tunnel.getName());
            }
        }
        tunnel.onStateChange(state);
        return state;
    }

    /**
     * The system VPN service the real backend runs in; only VpnService's own prepare is used.
     */
    public static class VpnService extends android.net.VpnService {
    }
}
