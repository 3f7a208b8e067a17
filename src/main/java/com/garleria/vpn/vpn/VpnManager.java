/*
 * Coordinates three VPN back ends for the main screen's presenter: the OpenVPN API service, the
 * streaming SDK and WireGuard. Each instance subscribes to status from all three and passes it
 * through StatusPull to the presenter. attachService binds the OpenVPN service into the static
 * mService, which all instances share. A connection starts from onActivityResult after the VPN
 * permission result, which calls startEmbeddedProfile with the server given to setServerDetails,
 * so setServerDetails must be called first. startEmbeddedProfile always stops all three back ends
 * before starting one.
 */
package com.garleria.vpn.vpn;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.preference.PreferenceManager;

import com.garleria.vpn.AppObj;
import com.garleria.vpn.api.beans.ServerDetails;
import com.garleria.vpn.utils.UserManagement;
import com.garleria.vpn.viewMain.presenters.MainActivityPresenter;
import com.garleria.vpn.viewMain.view.MainActivity;
import com.garleria.vpn.vpnUtils.StatusPull;
import com.garleria.vpn.vpnUtils.VpnStatusConverter;
import com.garleria.vpn.vpnUtils.VpnTypes;
import com.garleria.vpn.vpnUtils.WireguardManager;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Starts, stops and tracks the app's VPN connections.
 **/
public class VpnManager {
    public static String vpnServiceName = IOpenVPNAPIService.class.getName();

    /**
     * Request code expected back in onActivityResult for the VPN permission prompt; only this code
     * together with RESULT_OK starts a connection.
     */
    public static final int ICS_VPN_PERMISSION = 7;
    /**
     * Static, so a service bound through one instance is seen by every instance; it is null until
     * attachService runs and again after detachService.
     */
    protected static IOpenVPNAPIService mService = null;
    private ServerDetails serverDetails;

    OpenVPNStatusCallback mCallback;
    StatusPull statusPull;

    MainActivityPresenter presenter;
    /**
     * The status subscriptions of this manager, released by destroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    public static void init() {
        OpenVPNService.setNotificationActivityClass(MainActivity.class);
        PRNGFixes.apply();
    }

    public static void clearConnectedVpnProfile() {
        ProfileManager.setConnectedVpnProfile(AppObj.getGlobalContext(), null);
    }

    public void setServerDetails(ServerDetails serverDetails) {
        this.serverDetails = serverDetails;
    }

    /**
     * Merges status from OpenVPN, the streaming SDK (tagged "3") and WireGuard (tagged "4") into
     * one StatusPull stream that feeds the presenter. checkCurrentStatus pushes an initial
     * WireGuard state. destroy releases the three subscriptions.
     */
    public VpnManager(MainActivityPresenter listener) {
        statusPull = StatusPull.getInstance();
        // Status from any back end ends up here and is passed on to the listener.
        disposables.add(statusPull.listenVpnStatus().doOnError(Timber::e).subscribe(data -> {
            listener.newStatus(data.getStatus());
        }));

        disposables.add(com.garleria.streamingvpn.VpnManager.listenVpnStatus()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(vpnStatus -> statusPull.postStatus(VpnStatusConverter.convertStreamingStatus(vpnStatus).name(), VpnTypes.STREAMING)));
        disposables.add(WireguardManager.getInstance().listenVpnStatus()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(vpnStatus -> statusPull.postStatus(vpnStatus.name(), VpnTypes.WG)));

        WireguardManager.getInstance().checkCurrentStatus();

        this.presenter = listener;
        // The callback is created here but registered with the service only in attachService or
        // onActivityResult.
        this.mCallback = new OpenVPNStatusCallback(presenter);
    }

    public static void logException(Exception ex){
        VpnStatus.logException(ex);
    }
    public void onResume() {
        // Reads the current status again on resume, so the UI reflects changes made while the
        // screen was paused.
        com.garleria.streamingvpn.VpnManager.getVpnStatus()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(vpnStatus -> statusPull.postStatus(VpnStatusConverter.convertStreamingStatus(vpnStatus).name(), VpnTypes.STREAMING));
        WireguardManager.getInstance().checkCurrentStatus();
    }

    public void onCreate() {
        // Points OpenVPN's log cache at the app cache directory.
        VpnStatus.initLogCache(AppObj.getGlobalContext().getCacheDir());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) throws Exception {
        if (resultCode == Activity.RESULT_OK) {
            // Any other request code, or any result other than OK, is ignored and leaves the VPN
            // as it was.
            switch (requestCode) {
                case ICS_VPN_PERMISSION:
                    try {
                        // A failed callback registration is only printed, and the connection
                        // attempt below still goes ahead.
                        mService.registerStatusCallback(mCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startEmbeddedProfile();
                    break;
            }
        }
    }

    protected void startEmbeddedProfile() throws IllegalArgumentException {
        if (serverDetails == null) {
            throw new IllegalArgumentException("No location selected");
        }

        // Stopping all three back ends first keeps only one VPN running when a new server is
        // chosen.
        disconnectVPN();

        // Type "3" selects the streaming SDK tunnel regardless of the protocol preference.
        if (serverDetails.type != null && serverDetails.type.equalsIgnoreCase("3")) {
            VPNUtils.startStreamingVpn(AppObj.getGlobalContext(), UserManagement.getCurrentUser(), serverDetails);
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppObj.getGlobalContext());
            String protocol = pref.getString("selected_protocol", "1");

            // Protocol "1", the default, and protocol "3" both start WireGuard first. When the
            // callback runs, it disconnects everything for "3" and falls back to OpenVPN for "1".
            // Any other value goes straight to OpenVPN.
            if(protocol.equalsIgnoreCase("1") || protocol.equalsIgnoreCase("3")) {
                WireguardManager.getInstance().startWG(AppObj.getGlobalContext(), serverDetails, e -> {
                    if (protocol.equalsIgnoreCase("3")) {
                        disconnectVPN();
                        return;
                    }

                    // processVPN parses configs and calls the service, so it runs on a new thread
                    // rather than the caller's.
                    new Thread(() -> VPNUtils.processVPN(serverDetails.config, serverDetails, mService)).start();
                });
            }else{
                new Thread(() -> VPNUtils.processVPN(serverDetails.config, serverDetails, mService)).start();
            }
        }
    }

    public void disconnectVPN() {
        try {
            if (mService != null) {
                // Calls both disconnect methods on the OpenVPN service; if either fails, the error
                // is printed and the streaming and WireGuard stops still run.
                mService.disconnectManual();
                mService.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.garleria.streamingvpn.VpnManager.stopManual();
        WireguardManager.getInstance().stop(AppObj.getGlobalContext());
    }

    public void attachService(IBinder service) {
        mService = IOpenVPNAPIService.Stub.asInterface(service);
        try {
            // Registering at bind time gives the presenter status updates as soon as the service
            // connects.
            mService.registerStatusCallback(mCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void detachService() {
        try {
            if (mService != null) {
                mService.unregisterStatusCallback(mCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even if unregistering failed, so later calls find no service.
        mService = null;
    }

    public String getlogbuffer() {

        // Joins the log entries into one bracketed, comma-separated string.
        return Arrays.toString(VpnStatus.getlogbuffer());
    }

    public void destroy() {
        // clear disposes the three constructor subscriptions and leaves the container usable for
        // new ones.
        disposables.clear();
    }
}
