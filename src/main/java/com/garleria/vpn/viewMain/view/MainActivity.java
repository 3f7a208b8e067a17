/*
 * Shows the main screen by putting a MainFragment into contentContainer of the content_main
 * layout.
 */
package com.garleria.vpn.viewMain.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.garleria.vpn.R;
import com.garleria.vpn.tv.MainFragment;

/**
 * The main screen: MainFragment in content_main.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        // After recreation the fragment manager restores the earlier fragment, so adding one only
        // without saved state keeps a single MainFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, new MainFragment()).commit();
        }
    }
}
