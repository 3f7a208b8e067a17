/*
 * Shows a cancelable dialog without a title bar whose content is only the fixed support QR code
 * layout, with no data or listeners attached; TAG gives the fragment a constant name.
 */
package com.garleria.vpn.tv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.garleria.vpn.R

class SupportQRCodeDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isCancelable = true

        setStyle(STYLE_NO_TITLE, R.style.Theme_MaterialComponents_Light_Dialog);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_support_qrcode, null)
    }

    companion object {
        const val TAG = "SupportQRCodeDialog"
    }
}
