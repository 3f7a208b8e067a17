package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

/**
 * Stand-in for leanback-preference's LeanbackPreferenceFragment (not served): a preference screen
 * whose screen changes go to the settings fragment holding it.
 */
public abstract class LeanbackPreferenceFragment extends PreferenceFragment {

    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
