/*
 * Maps a streaming service state onto the shared ConnectionStatus levels, and any state not listed
 * falls through to not connected.
 */
package com.garleria.vpn.vpnUtils;

import com.garleria.vpn.vpn.ConnectionStatus;
import com.garleria.streamingvpn.ServiceStatus;

public class VpnStatusConverter {

  public static ConnectionStatus convertStreamingStatus(ServiceStatus status) {
    switch (status) {
      case DESTROYED:
        return ConnectionStatus.LEVEL_NONETWORK;
      case PENDING:
        return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
      case STARTED:
        return ConnectionStatus.LEVEL_CONNECTED;

      default:
        return ConnectionStatus.LEVEL_NOTCONNECTED;
    }
  }
}
