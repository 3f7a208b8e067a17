package de.blinkt.openvpn.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ics-openvpn's VpnStatus: the log buffer and the connection state, told to
 * listeners.
 */
public final class VpnStatus {

    public interface StateListener {
        void updateState(String state, String message, String level);
    }

    private static final int MAX_LOG = 1000;
    private static final List<String> log = new ArrayList<>();
    private static final List<StateListener> listeners = new ArrayList<>();
    private static File logCacheDir;

    /**
     * Only keeps the directory; ics-openvpn reads and writes its log cache there.
     */
    public static synchronized void initLogCache(File cacheDir) {
        logCacheDir = cacheDir;
    }

    public static synchronized void logInfo(String message) {
        log.add(message);
        if (log.size() > MAX_LOG) {
            log.remove(0);
        }
    }

    public static void logException(Exception e) {
        logInfo(e.toString());
    }

    /**
     * Strings here; ics-openvpn's buffer holds LogItem objects.
     */
    public static synchronized String[] getlogbuffer() {
        return log.toArray(new String[0]);
    }

    public static synchronized void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    static void updateStateString(String state, String message, String level) {
        List<StateListener> current;
        synchronized (VpnStatus.class) {
            logInfo(state + " " + message);
            current = new ArrayList<>(listeners);
        }
        for (StateListener listener : current) {
            listener.updateState(state, message, level);
        }
    }
}
