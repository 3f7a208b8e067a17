package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for ics-openvpn's ProfileManager: profiles by UUID and name, kept as JSON in their own
 * preferences file, with the last connected one.
 */
public final class ProfileManager {

    private static final String PREFS = "openvpn_profiles";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager(Context context) {
        Gson gson = new Gson();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            if (!entry.getKey().equals(LAST_CONNECTED)) {
                profiles.put(entry.getKey(), gson.fromJson((String) entry.getValue(), VpnProfile.class));
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    public static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(LAST_CONNECTED, null));
    }

    /** Null clears it. */
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile == null ? null : profile.getUUIDString()).apply();
    }

    /** The most recently used profile is what a later start without a choice takes. */
    public static void updateLRU(Context context, VpnProfile profile) {
        // Here it overwrites the last-connected UUID, the same entry setConnectedVpnProfile
        // writes; ics-openvpn instead stamps the profile's last-use time.
        prefs(context).edit().putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.mName != null && profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        prefs(context).edit().remove(profile.getUUIDString()).apply();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(profile.getUUIDString(), new Gson().toJson(profile)).apply();
    }

    public synchronized void saveProfileList(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (VpnProfile profile : profiles.values()) {
            editor.putString(profile.getUUIDString(), new Gson().toJson(profile));
        }
        editor.apply();
    }
}
