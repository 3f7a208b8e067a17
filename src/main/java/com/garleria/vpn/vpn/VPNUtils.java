/*
 * Builds OpenVPN profiles from server config data and starts them through the OpenVPN API service,
 * and starts the streaming tunnel for streaming servers. prepareVpnProfile is the shared step. It
 * replaces any stored profile with the same name, fills in the current user's credentials and
 * applies the split-app, always-on and DNS preferences before saving. The two processVPN overloads
 * then pass the resulting UUIDs to the service, either one profile or a list. Failures show up as
 * a toast posted to the main looper and, in some paths, a Sentry report.
 */
package com.garleria.vpn.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.R;
import com.garleria.vpn.TinyDB;
import com.garleria.vpn.adapters.BeanApps;
import com.garleria.vpn.api.beans.ConfigBean;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.api.beans.UserBean;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.streamingvpn.Tunnel;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;

public class VPNUtils {

    /**
     * DNS servers written into every prepared profile while the blockads_key preference is on,
     * which is its default.
     */
    public static final String ADS_DNS_1 = "94.140.14.14";
    public static final String ADS_DNS_2 = "94.140.15.15";

    public static void startStreamingVpn(Context ctx, UserBean userBean, ServerDetails serverDetails) {
        String locale = "US";
        if (serverDetails.geo != null) {
            locale = serverDetails.geo;
        }
        // Keeps only the first two characters in upper case, so geo needs at least two characters:
        // "us" and a missing geo both give "US".
        locale = locale.substring(0, 2).toUpperCase();
        com.garleria.streamingvpn.VpnManager.start(ctx, new Tunnel(userBean.email, locale)).subscribe();
    }

    public static void startStreamingVpn(Context ctx, Tunnel tunnel) {
        com.garleria.streamingvpn.VpnManager.start(ctx, tunnel).subscribe();
    }

    public static void processVPN(String config, ServerDetails serverDetails, IOpenVPNAPIService mService) {
        // Converts the single server into config details and stores it as a profile; a null result
        // means the config could not be parsed.
        VpnProfile vpnProfile = prepareVpnProfile(ConfigBean.fromServerDetails(serverDetails), AppObj.getGlobalContext());

        if (vpnProfile != null) {
            // With no bound service, the profile is stored but nothing is started.
            if (mService != null) {
                try {
                    if (vpnProfile.getUUIDString() != null) {
                        mService.startProfile(vpnProfile.getUUIDString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Sentry.captureException(e);
                    showErrorMessage(AppObj.getGlobalContext().getString(R.string.goes_wrong));
                }
            }

        } else {
            // Both the Sentry message and the toast run on the main thread after a zero delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Sentry.captureMessage(AppObj.getGlobalContext().getString(R.string.goes_wrong_profiles));
                Toast.makeText(AppObj.getGlobalContext(), AppObj.getGlobalContext().getString(R.string.goes_wrong_profiles), Toast.LENGTH_LONG).show();
            }, 0);
        }
    }

    private static void showErrorMessage(String message) {
        // Toasts need a looper thread, and posting to the main looper lets this be called from the
        // worker threads that VpnManager starts.
        new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(AppObj.getGlobalContext(), message, Toast.LENGTH_LONG).show();
        });
    }

    public static void processVPN(ConfigBean.Details[] config, ServerDetails serverDetails, IOpenVPNAPIService mService) {
        //check which profile to choose
        ArrayList<String> profilesToStart = new ArrayList<>();

        //get the last used profile
        VpnProfile startProfile = ProfileManager.getLastConnectedProfile(AppObj.getGlobalContext());
        // The last connected profile is reused only if its name, built by prepareVpnProfile as
        // "CountryShort IP", starts with the server's geo. If so, it goes first in the list.
        if (startProfile != null) {
            //check if thats related to the same server as our input
            if (serverDetails.geo != null && startProfile.mName.startsWith(serverDetails.geo)) {
                profilesToStart.add(startProfile.getUUIDString());
            }
        }

        //prepare all servers to connect (removing old if exists)
        for (ConfigBean.Details details : config) {
            // Each entry replaces any stored profile with the same name, and entries whose config
            // fails to parse are skipped.
            VpnProfile vpnProfile = prepareVpnProfile(details, AppObj.getGlobalContext());
            if (vpnProfile != null) {
                profilesToStart.add(vpnProfile.getUUIDString());
            }
        }

        //and finally start all of them once
        try {
            // All UUIDs go to the service in one call, with the last connected profile first and
            // then the config order; an empty list is still sent.
            mService.startProfileList(profilesToStart.toArray(new String[profilesToStart.size()]));
        } catch (RemoteException e) {
            e.printStackTrace();
            showErrorMessage(AppObj.getGlobalContext().getString(R.string.goes_wrong));
        }
    }

    public static VpnProfile prepareVpnProfile(ConfigBean.Details details, Context context) {
        String name = details.CountryShort + " " + details.IP;

        //remove VPN with same name
        ProfileManager pm = ProfileManager.getInstance(AppObj.getGlobalContext());
        VpnProfile openVPNProfile = pm.getProfileByName(name);
        if (openVPNProfile != null) {
            pm.removeProfile(context, openVPNProfile);
        }

        //parse the config and add it as a new profile
        ConfigParser cp = new ConfigParser();
        try {
            // A read or parse failure skips everything below and returns null from the catch.
            cp.parseConfig(new StringReader(details.OpenVPN_ConfigData));
            VpnProfile profile = cp.convertProfile();
            profile.mName = name;
            UserBean currentUser = UserManagement.getCurrentUser();
            profile.mUsername = currentUser.email;
            profile.mPassword = currentUser.password;

            // The LRU update, add, save and list save register the profile before the
            // preference-based changes; the second saveProfile at the end stores those changes.
            ProfileManager.updateLRU(context, profile);
            pm.addProfile(profile);
            pm.saveProfile(context, profile);
            pm.saveProfileList(context);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppObj.getGlobalContext());
            boolean splitappsEnabled = prefs.getBoolean("split_apps", false);

            TinyDB tinyDB = new TinyDB(AppObj.getGlobalContext());
            ArrayList<BeanApps> storedIds = tinyDB.getListObject("PREF_SELAPPS", BeanApps.class);
            // Split tunnelling is applied only when it is enabled and at least one app is
            // selected; otherwise the allowed-apps settings from parsing stay as they are.
            if (splitappsEnabled) {
                if (storedIds.size() > 0) {
                    //apply the selected apps to the profile
                    HashSet<String> selectedAppsSet = new HashSet<String>();
                    for (BeanApps appBean : storedIds) {
                        selectedAppsSet.add(appBean.packageName);
                    }
                    profile.mAllowedAppsVpn = selectedAppsSet;
                    // With route_strategy "enabled_selected", the default, only the selected apps
                    // use the VPN; any other value routes every app except those.
                    boolean excludeSelectedApps = !prefs.getString("route_strategy", "enabled_selected").equalsIgnoreCase("enabled_selected");
                    profile.mAllowedAppsVpnAreDisallowed = excludeSelectedApps;
                }
            }

            // Each prepared profile overwrites alwaysOnVpn, so the most recently prepared one is
            // the profile kept for boot.
            if (prefs.getBoolean("restartvpnonboot", false)) {
                prefs.edit().putString("alwaysOnVpn", profile.getUUIDString()).apply();
            }

            boolean adsEnabled = prefs.getBoolean("blockads_key", true);

            // DNS override is turned on whether or not ad blocking is enabled; with ad blocking
            // off, the DNS fields keep their existing values.
            profile.mOverrideDNS = true;
            if (adsEnabled) {
                profile.mDNS1 = ADS_DNS_1;
                profile.mDNS2 = ADS_DNS_2;
            }

            pm.saveProfile(AppObj.getGlobalContext(), profile);
            return profile;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }

        return null;
    }
}
