/*
 * Hosts SearchFragment as the whole content of the activity.
 */
package com.garleria.vpn.tv

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Holds the search; SearchFragment sets its result.
 */
class SearchActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation, because the fragment manager restores the earlier SearchFragment
        // and adding another would stack two.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SearchFragment()).commit()
        }
    }
}
