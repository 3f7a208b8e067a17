/*
 * Restarts the VPN the user last had once the device finishes booting or the app is replaced, but
 * only if the "restartvpnonboot" preference is on. onReceive checks the broadcast action and that
 * preference. startLatestVpn stops for expired users, then reads the last stored status from
 * StatusPull, and its source code picks the streaming, WireGuard or OpenVPN start path. The
 * OpenVPN and WireGuard paths share the static lastConnected profile and hand off to a launcher
 * activity, while the streaming path starts its tunnel directly.
 */
package com.garleria.vpn.vpnUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.Core;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.vpn.VPNUtils;
import com.garleria.streamingvpn.VpnManager;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Preferences;
import de.blinkt.openvpn.core.ProfileManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class BootReceiverManager extends BroadcastReceiver {

    /**
     * Last OpenVPN profile looked up by either launcher path; it is overwritten on every call and
     * is null when no profile has been used.
     */
    static VpnProfile lastConnected;

    private static void startLatestVpn(Context c) {
        // Expiry is refreshed before it is checked; when the user is expired nothing is started.
        UserManagement.updateUserExpiration();
        if (UserManagement.isUserExpired()) {
            return;
        }
        // getStatusFromStorage reads storage as soon as it is called, on this thread; subscribeOn
        // only moves the emission, and the switch runs on the main thread.
        StatusPull.getInstance()
            .getStatusFromStorage(c)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(status -> {
                switch (status.getSource()) {
                    case VpnTypes.STREAMING:
                        remoteStartStreamingVPN(c);
                        break;
                    case VpnTypes.WG:
                        remoteStartWg(c);
                        break;
                    case VpnTypes.OVPN:
                        remoteStartVPN(c);
                        break;
                    // Reached for SOCKS5 and for the empty source stored when nothing was ever
                    // saved, and both fall back to OpenVPN.
                    default:
                        Timber.i("autoboot profile not found");
                        remoteStartVPN(c);
                        break;
                }

            }, e -> Timber.e(e));
    }

    public static void remoteStartVPN(Context c) {
        // With no connection the start is skipped, leaving only a debug log.
        if (!Core.isConnectionAvailable(c)) {
            Log.d("debug", "!Utils.isInetAvailable()");
            return;
        } else {
            lastConnected = ProfileManager.getLastConnectedProfile(c);
            if (lastConnected != null) {
                Intent launch = new Intent(Intent.ACTION_MAIN);
                launch.setClass(c, LaunchVPN.class);
                launch.putExtra(
                    "de.blinkt.openvpn.shortcutProfileUUID",
                    lastConnected.getUUIDString()
                );
                // NEW_TASK is needed because the context here can be a receiver or application
                // context rather than an activity.
                launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launch.putExtra(
                    "de.blinkt.openvpn.showNoLogWindow",
                    true
                );
                c.startActivity(launch);
            } else {
                // The Toast is posted to the main looper so it can be shown even when this public
                // method is called from a background thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = () -> {
                    Toast.makeText(c, "Auto-boot Profile VPN not found",
                        Toast.LENGTH_SHORT).show();
                };
                mainHandler.post(myRunnable);

            }
        }
    }

    public static void remoteStartWg(Context c) {

        if (!Core.isConnectionAvailable(c)) {
            Log.d("debug", "!Utils.isInetAvailable()");
            return;
        } else {

            Log.i("debug", "Starting remote wg profile");
            lastConnected = ProfileManager.getLastConnectedProfile(c);
            Intent launch = new Intent(Intent.ACTION_MAIN);
            launch.setClass(c, LaunchWgVPN.class);
            // Unlike the OpenVPN path, the launcher starts even without a profile; the UUID only
            // serves as the OpenVPN fallback that LaunchWgVPN uses if WireGuard fails.
            if (lastConnected != null) {
                launch.putExtra("de.blinkt.openvpn.shortcutProfileUUID",
                    lastConnected.getUUIDString());
            }
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(
                "de.blinkt.openvpn.showNoLogWindow",
                true
            );
            c.startActivity(launch);

        }
    }

    private static void remoteStartStreamingVPN(Context c) {
        VpnManager
            .getLastConnectedTunnel()
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(tunnel -> {
                // A tunnel without a country is treated as nothing to restore.
                if (tunnel.getCountry() != null && !tunnel.getCountry().isEmpty()) {
                    VpnManager.prepare(c);
                    VPNUtils.startStreamingVpn(c, tunnel);
                }

            }, e -> Timber.e(e));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (
            Intent.ACTION_BOOT_COMPLETED.equals(action) ||
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        ) {
            Log.d("debug", "ACTION_BOOT_COMPLETED broadcast");
            // The flag is read through the global application context rather than the broadcast
            // context, and it defaults to off.
            boolean useStartOnBoot = Preferences
                .getDefaultSharedPreferences(AppObj.getGlobalContext())
                .getBoolean("restartvpnonboot", false);
            if (useStartOnBoot) {
                Log.d("debug", "useStartOnBoot enabled");
                startLatestVpn(context);
            }
        }
    }
}
