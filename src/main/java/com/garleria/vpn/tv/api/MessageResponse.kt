package com.garleria.vpn.tv.api

import com.google.gson.annotations.SerializedName

/**
 * The error flag and message every backend answer carries.
 */
open class MessageResponse {
    @SerializedName("error")
    var error: Boolean = false

    @SerializedName("message")
    var message: String? = null
}
