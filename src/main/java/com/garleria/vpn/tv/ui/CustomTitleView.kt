/*
 * Supplies a Leanback title view that inflates its own layout into this frame and gives Leanback a
 * TitleViewAdapter, which routes title updates into the vTitle text view.
 */
package com.garleria.vpn.tv.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.leanback.widget.TitleViewAdapter

import com.garleria.vpn.R

class CustomTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr),
    TitleViewAdapter.Provider {
    init {
        View.inflate(context, R.layout.view_custom_title, this)
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return titleViewAdapter
    }

    private fun setTitle(title: CharSequence?) {
        // Looked up on each call from the layout inflated in init.
        val vTitle = findViewById<TextView>(R.id.vTitle)
        vTitle.text = title
    }

    private val titleViewAdapter: TitleViewAdapter = object : TitleViewAdapter() {
        override fun setTitle(titleText: CharSequence?) {
            this@CustomTitleView.setTitle(titleText)
        }

        // Returning null leaves the title area without a search affordance view.
        override fun getSearchAffordanceView(): View? {
            return null
        }
    }

}
