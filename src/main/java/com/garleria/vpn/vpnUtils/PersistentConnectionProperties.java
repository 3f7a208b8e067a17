/*
 * Process-wide holder for one WireGuard tunnel and the GoBackend that runs it. getInstance creates
 * the holder lazily under a class lock, and the tunnel is created once together with it.
 */
package com.garleria.vpn.vpnUtils;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

/**
 * The one WireGuard backend and tunnel of the process.
 */
public class PersistentConnectionProperties {

    private static PersistentConnectionProperties instance;

    private final Tunnel tunnel = new WgTunnel();
    /**
     * Null until setBackend is called; getBackend returns whatever was set last.
     */
    private GoBackend backend;

    public static synchronized PersistentConnectionProperties getInstance() {
        if (instance == null) {
            instance = new PersistentConnectionProperties();
        }
        return instance;
    }

    public GoBackend getBackend() {
        return backend;
    }

    public void setBackend(GoBackend backend) {
        this.backend = backend;
    }

    public Tunnel getTunnel() {
        return tunnel;
    }
}
