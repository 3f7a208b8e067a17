/*
 * Logs each service status and broadcasts it in an Intent whose action and extra key are both
 * BELKASERVICE_MESSAGE. The broadcast uses the Application context from VpnManager.init, so init
 * must run first.
 */
package com.sdk.streamingvpn;

import android.content.Intent;

import com.sdk.streamingvpn.logger.LoggerHelper;

import java.util.logging.Logger;

/**
 * Broadcasts vpn state changes
 */
public class VpnStatus {

    private static Logger log = LoggerHelper.getLogger(VpnStatus.class);

    public static final String BELKASERVICE_MESSAGE = BelkaVpnService.class.getName() + ".message";

    /**
     * update vpn status state in runtime
     */
    public static void setServiceStatus(ServiceStatus status) {
        log.info(" VPN Service is:" + status);
        Intent Service = new Intent(BELKASERVICE_MESSAGE);
        Service.putExtra(BELKASERVICE_MESSAGE, status);
        VpnManager.getContext().sendBroadcast(Service);
    }
}
