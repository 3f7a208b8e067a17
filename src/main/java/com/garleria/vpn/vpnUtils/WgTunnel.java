/*
 * Tunnel given to the WireGuard backend under a fixed name; it forwards UP and DOWN transitions to
 * StatusPull tagged with the WG source.
 */
package com.garleria.vpn.vpnUtils;

import com.garleria.vpn.vpn.ConnectionStatus;
import com.wireguard.android.backend.Tunnel;

public class WgTunnel implements Tunnel {

    @Override
    public String getName() {
        return "wgpreconf";
    }

    @Override
    public void onStateChange(State newState) {
        // Any other state posts nothing, so StatusPull keeps its previous value.
        switch (newState) {
            case UP:
                StatusPull
                    .getInstance()
                    .postStatus(
                        ConnectionStatus.LEVEL_CONNECTED.name(),
                        VpnTypes.WG
                    );
                break;

            case DOWN:
                StatusPull
                    .getInstance()
                    .postStatus(
                        ConnectionStatus.LEVEL_NOTCONNECTED.name(),
                        VpnTypes.WG
                    );
                break;
        }
    }
}
