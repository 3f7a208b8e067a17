/*
 * Plain Activity that shows SettingsFragment full-screen through the framework fragment manager.
 */
package com.garleria.vpn.tv.ui

import android.app.Activity
import android.os.Bundle

/**
 * Holds the settings, a framework fragment.
 */
class SettingsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the restored fragment is reused rather than
        // duplicated.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }
}
