package vpn.sdk.core.util;

import java.util.logging.Logger;

/**
 * Stand-in for the streaming VPN SDK (not served; its tunnel is a device's part): its loggers are
 * java.util.logging ones.
 */
public final class LogFactory {
    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls.getName());
    }
}
