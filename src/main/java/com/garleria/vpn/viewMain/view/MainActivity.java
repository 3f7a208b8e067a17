package com.garleria.vpn.viewMain.view;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.garleria.vpn.R;

/**
 * The main screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
    }
}
