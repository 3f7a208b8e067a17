package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for ics-openvpn's remote control interface (an AIDL interface there); the service
 * answers in this process, so its binder is the interface itself.
 */
public interface IOpenVPNAPIService {

    void startProfile(String profileUUID) throws RemoteException;

    void startProfileList(String[] profileUUIDs) throws RemoteException;

    void disconnect() throws RemoteException;

    void disconnectManual() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) binder : null;
        }
    }
}
