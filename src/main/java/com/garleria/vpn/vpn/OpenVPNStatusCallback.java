package com.garleria.vpn.vpn;

import com.garleria.vpn.viewMain.presenters.MainActivityPresenter;
import com.garleria.vpn.vpnUtils.StatusPull;
import com.garleria.vpn.vpnUtils.VpnTypes;

import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

/**
 * OpenVPN's states, posted to StatusPull under the OpenVPN source; the presenter hears them there.
 */
public class OpenVPNStatusCallback extends IOpenVPNStatusCallback.Stub {

    private final MainActivityPresenter presenter;

    public OpenVPNStatusCallback(MainActivityPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void newStatus(String uuid, String state, String message, String level) {
        StatusPull.getInstance().postStatus(level, VpnTypes.OVPN);
    }
}
