package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

/**
 * Stand-in for ics-openvpn's profile (the OpenVPN engine can't run here): the fields this app and
 * the stand-in's ConfigParser set.
 */
public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public boolean mUsePull = true;
    public String mCaFilename;
    public String mCipher;
    public boolean mOverrideDNS;
    public String mDNS1;
    public String mDNS2;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
    private String mUuid = UUID.randomUUID().toString();

    public String getUUIDString() {
        return mUuid;
    }
}
