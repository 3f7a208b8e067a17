package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stand-in for ics-openvpn's LaunchVPN: starts the profile whose UUID the intent names, then
 * finishes.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        VpnProfile profile = ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logInfo("Profile not found: " + uuid);
        } else {
            // Starts at once; ics-openvpn's LaunchVPN first requests VPN permission and missing
            // passwords.
            OpenVPNService.startProfile(this, profile);
        }
        finish();
    }
}
