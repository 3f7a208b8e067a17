package vpn.sdk.core.service;

/**
 * Stand-in for the streaming VPN SDK's service contract: the VpnService that keeps the SDK's own
 * sockets out of the tunnel.
 */
public interface ServiceHost {
    boolean protect(int socket);
}
