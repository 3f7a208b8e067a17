package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Stand-in for ics-openvpn's API service: starts and stops known profiles and passes each state
 * change to the registered callbacks.
 */
public class ExternalOpenVPNService extends Service {

    /**
     * A plain map keeps a callback until it is unregistered; ics-openvpn's RemoteCallbackList also
     * drops callbacks whose process died.
     */
    private final Map<IOpenVPNStatusCallback, VpnStatus.StateListener> callbacks = new HashMap<>();

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public void startProfile(String profileUUID) throws RemoteException {
            // Any caller is served; ics-openvpn first checks that the calling app may control the
            // VPN, and throws SecurityException otherwise.
            VpnProfile profile = ProfileManager.get(ExternalOpenVPNService.this, profileUUID);
            if (profile == null) {
                throw new RemoteException("No profile " + profileUUID);
            }
            OpenVPNService.startProfile(ExternalOpenVPNService.this, profile);
        }

        @Override
        public void startProfileList(String[] profileUUIDs) throws RemoteException {
            for (String uuid : profileUUIDs) {
                if (ProfileManager.get(ExternalOpenVPNService.this, uuid) != null) {
                    startProfile(uuid);
                    return;
                }
            }
            throw new RemoteException("None of the profiles is known");
        }

        @Override
        public void disconnect() {
            OpenVPNService.stop(ExternalOpenVPNService.this);
        }

        @Override
        public void disconnectManual() {
            OpenVPNService.stop(ExternalOpenVPNService.this);
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback callback) {
            synchronized (callbacks) {
                if (callbacks.containsKey(callback)) {
                    return;
                }
                VpnStatus.StateListener listener = (state, message, level) -> {
                    VpnProfile profile = OpenVPNService.getConnectedProfile();
                    try {
                        callback.newStatus(profile == null ? null : profile.getUUIDString(), state, message, level);
                    } catch (RemoteException e) {
                        VpnStatus.logException(e);
                    }
                };
                callbacks.put(callback, listener);
                VpnStatus.addStateListener(listener);
            }
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback callback) {
            synchronized (callbacks) {
                VpnStatus.StateListener listener = callbacks.remove(callback);
                if (listener != null) {
                    VpnStatus.removeStateListener(listener);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
