package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Stand-in for ics-openvpn's status callback interface (an AIDL interface there).
 */
public interface IOpenVPNStatusCallback {

    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
    }
}
