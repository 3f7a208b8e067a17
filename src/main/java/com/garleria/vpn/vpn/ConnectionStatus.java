package com.garleria.vpn.vpn;

/**
 * Connection states as the VPN engines report them, by name.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START
}
