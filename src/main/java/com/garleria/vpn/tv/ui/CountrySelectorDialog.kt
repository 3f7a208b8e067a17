/*
 * Shows a cancelable, untitled dialog with one flag button per country code and reports the chosen
 * code through onCountrySelected before closing. The caller sets titleText, countryCodes and
 * onCountrySelected before the dialog is shown, because onCreateView reads them once through
 * initView to build the buttons. onResume then sizes the window from the number of flags and caps
 * it at the screen width.
 */
package com.garleria.vpn.tv.ui

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.DialogFragment

import com.garleria.vpn.Core
import com.garleria.vpn.R

class CountrySelectorDialog : DialogFragment() {
    var titleText: String = "Select country"
    var countryCodes: List<String> = ArrayList()
    var onCountrySelected: (String) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true

        setStyle(STYLE_NO_TITLE, R.style.Theme_MaterialComponents_Light_Dialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View

        rootView = inflater.inflate(R.layout.fragment_country_selector, null)
        initView(rootView)

        return rootView
    }

    override fun onResume() {
        // An empty list still reserves room for one flag. The width is the flags plus three extra
        // paddings: with 3 codes, a 100 px flag_width and a 10 px popup_padding, that gives 300 +
        // 6 × 10 = 360 px.
        val maxItem = if (countryCodes.isEmpty()) 1 else countryCodes.size
        var width = maxItem * resources.getDimensionPixelSize(R.dimen.flag_width) + (maxItem + 3) * resources.getDimensionPixelSize(R.dimen.popup_padding)

        // Screen metrics are read only while the dialog is attached to an activity; without one,
        // the computed width is used uncapped.
        val display = activity?.let {
            val point = DisplayMetrics()
            it.windowManager.defaultDisplay.getMetrics(point)
            point
        }
        display?.let { p ->
            val screenWidth = p.widthPixels
            val screenPadding = resources.getDimensionPixelSize(R.dimen.popup_padding)
            // never wider than the screen
            if (width > screenWidth)
                width = screenWidth
        }
        val height = resources.getDimensionPixelSize(R.dimen.popup_height)

        // The dialog and its window must already exist at this point; the height is a fixed
        // dimension, whatever the number of flags.
        this.dialog!!.window!!.setLayout(width, height)
        super.onResume()
    }

    private fun initView(rootView: View) {
        val title = rootView.findViewById<TextView>(R.id.title_text)
        title.text = titleText

        val flagsRadioGroup = rootView.findViewById<RadioGroup>(R.id.flags_radio_group)

        for (countryCode in countryCodes) {

            val radioView = layoutInflater.inflate(R.layout.lb_country_selector_radio, null)
            val radio = radioView.findViewById(R.id.country_selector) as RadioButton

            // The tag carries the country code that the click listener reads back.
            radio.tag = countryCode
            // The flag is rasterized to flag_width by flag_height pixels and shown as the button's
            // left compound drawable.
            val drawable = Core.getLocationDrawable(rootView.context, countryCode) as VectorDrawable
            val flagWidth = rootView.resources.getDimensionPixelSize(R.dimen.flag_width)
            val flagHeight = rootView.resources.getDimensionPixelSize(R.dimen.flag_height)
            val bitmap = drawable.toBitmap(flagWidth, flagHeight)
            radio.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(rootView.resources, bitmap), null, null, null)

            // Removing the radio circle leaves only the flag, so the focus listener marks the
            // focused flag with a light gray background instead.
            radio.buttonDrawable = null
            radio.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY)
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT)
                }
            }

            radio.setOnClickListener {
                val radioButton = it
                if (radioButton != null) {
                    val countryCode = radioButton.tag.toString()
                    onCountrySelected(countryCode)
                }
                // The dialog closes right after the callback runs.
                dismiss()
            }

            flagsRadioGroup.addView(radio)
        }
    }

    companion object {
        const val TAG = "CountrySelectorDialog"
    }
}
