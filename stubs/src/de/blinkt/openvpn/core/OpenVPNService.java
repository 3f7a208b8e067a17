package de.blinkt.openvpn.core;

import android.content.Context;
import android.net.VpnService;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for ics-openvpn's OpenVPNService. The OpenVPN process is a device's part that can't
 * run here: a started profile goes through the states a connection reports and is then connected
 * until it is stopped.
 */
public final class OpenVPNService {

    private static Class<?> notificationActivityClass;
    private static VpnProfile connected;

    public static void setNotificationActivityClass(Class<?> activityClass) {
        notificationActivityClass = activityClass;
    }

    public static synchronized void startProfile(Context context, VpnProfile profile) {
        if (VpnService.prepare(context) != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", "LEVEL_WAITING_FOR_USER_INPUT");
            return;
        }
        if (connected != null) {
            stop(context);
        }
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", profile.mName, "LEVEL_START");
        VpnStatus.updateStateString("WAIT", profile.mServerName + ":" + profile.mServerPort, "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
        VpnStatus.updateStateString("AUTH", profile.mUsername, "LEVEL_CONNECTING_SERVER_REPLIED");
        connected = profile;
        ProfileManager.setConnectedVpnProfile(context, profile);
        VpnStatus.updateStateString("CONNECTED", profile.mName, "LEVEL_CONNECTED");
    }

    public static synchronized void stop(Context context) {
        if (connected != null) {
            connected = null;
            VpnStatus.updateStateString("NOPROCESS", "", "LEVEL_NOTCONNECTED");
        }
    }

    public static synchronized VpnProfile getConnectedProfile() {
        return connected;
    }
}
