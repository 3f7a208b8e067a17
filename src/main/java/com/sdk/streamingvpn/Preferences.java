/*
 * Stores the last connected tunnel (user id and country) and an apps-uploaded flag in a private
 * SharedPreferences file named after this class. Writes commit synchronously and wrap commit's
 * success flag in a Single. Reads wrap the values read at call time, not at subscription.
 */
package com.sdk.streamingvpn;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Single;

public class Preferences {

    private static final String PREFS_NAME = Preferences.class.getCanonicalName();

    private final static String LAST_COUNTRY = "LAST_COUNTRY";
    private final static String LAST_USER_ID = "LAST_USER_ID";
    private static final String LAST_APPS_UPLOAD = "LAST_APPS_UPLOAD";
    private SharedPreferences preferences;

    private Preferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call returns a new wrapper over the same named preferences file.
     */
    public static Preferences getPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return new Preferences(sharedPreferences);
    }

    public Single<Boolean> setLastConnectedTunnel(String userId, String country) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_USER_ID, userId);
        editor.putString(LAST_COUNTRY, country);
        return Single.just(editor.commit());
    }

    /**
     * Missing keys read as empty strings, so a Tunnel is returned even before anything was saved.
     */
    public Single<Tunnel> getLastConnectedTunnel() {
        String userId  = preferences.getString(LAST_USER_ID, "");
        String country  = preferences.getString(LAST_COUNTRY, "");
        return Single.just(new Tunnel(userId, country));
    }

    public Single<Boolean> setAppsUploaded(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(LAST_APPS_UPLOAD, true);
        return Single.just(editor.commit());
    }

    public Single<Boolean> isAppsUploaded(){
        return Single.just(preferences.getBoolean(LAST_APPS_UPLOAD, false));
    }
}
