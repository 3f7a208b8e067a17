package vpn.sdk.core;

import com.garleria.streamingvpn.ServiceStatus;

import vpn.sdk.core.util.LogFactory;

/**
 * Stand-in for the streaming VPN SDK's status reporting, which would go to the SDK maker's
 * servers: here it is logged.
 */
public final class StatusReporter {
    public static void report(ServiceStatus status) {
        LogFactory.getLogger(StatusReporter.class).info("status " + status);
    }
}
