/*
 * Leanback settings screen that shows preferences from one XML resource. It opens the root screen
 * first and opens each nested screen as a new fragment rooted at that screen's key. Both cases go
 * through buildPreferenceFragment, which passes the resource id and root key in the fragment's
 * arguments for PrefFragment to read in onCreatePreferences. PrefFragment also writes the
 * restart-on-boot switch straight to the store returned by
 * Preferences.getDefaultSharedPreferences.
 */
package com.garleria.vpn.tv.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.garleria.vpn.R;

import de.blinkt.openvpn.core.Preferences;

public class SettingsFragment extends LeanbackSettingsFragment
        implements DialogPreference.TargetFragment {
    /**
     * Root prefs.
     */
    private static final String PREFERENCE_ROOT = "root";
    private static final String PREFERENCE_RESOURCE_ID = "com.garleria.vpn_preferences";
    /**
     * Holds only the initial root fragment. findPreference looks up keys in it, so it is null
     * until onPreferenceStartInitialScreen has run.
     */
    private PreferenceFragment mPreferenceFragment;

    @Override
    public void onPreferenceStartInitialScreen() {
        mPreferenceFragment = buildPreferenceFragment(R.xml.settings, null);
        startPreferenceFragment(mPreferenceFragment);
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Returning false leaves fragment-type preferences to default handling instead of opening
        // them here.
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        PreferenceFragment fragment = buildPreferenceFragment(R.xml.settings, pref.getKey());
        startPreferenceFragment(fragment);
        return true;
    }

    @Override
    public Preference findPreference(CharSequence key) {
        return mPreferenceFragment.findPreference(key);
    }

    private PreferenceFragment buildPreferenceFragment(
            int preferenceResId, String root) {
        PreferenceFragment fragment = new PrefFragment();
        Bundle args = new Bundle();
        args.putInt(PREFERENCE_RESOURCE_ID, preferenceResId);
        args.putString(PREFERENCE_ROOT, root);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PrefFragment extends LeanbackPreferenceFragment {

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // A null root means the whole XML is loaded; a key selects the nested PreferenceScreen
            // with that key as the displayed root.
            final String root = getArguments().getString(PREFERENCE_ROOT, null);
            final int prefResId = getArguments().getInt(PREFERENCE_RESOURCE_ID);
            if (root == null) {
                addPreferencesFromResource(prefResId);
            } else {
                setPreferencesFromResource(prefResId, root);
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey().equals("restartvpnonboot")) {
                boolean isChecked = ((SwitchPreference) preference).isChecked();
                // The switch state is copied under the same key into the store from
                // Preferences.getDefaultSharedPreferences, and returning true marks the click as
                // handled.
                SharedPreferences pref = Preferences.getDefaultSharedPreferences(getActivity());
                pref.edit().putBoolean("restartvpnonboot", isChecked).apply();
                return true;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }
}
