package vpn.sdk.core.util;

import vpn.sdk.core.service.ServiceHost;

/**
 * Stand-in for the streaming VPN SDK's handle on the running service.
 */
public final class ServiceWrapper {
    private final ServiceHost host;

    public ServiceWrapper(ServiceHost host) {
        this.host = host;
    }

    public ServiceHost getHost() {
        return host;
    }
}
