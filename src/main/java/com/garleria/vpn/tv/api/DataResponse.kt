/*
 * Gson model for the nested data object; exists stays false unless the JSON sets it.
 */
package com.garleria.vpn.tv.api

import com.google.gson.annotations.SerializedName

class DataResponse {
    @SerializedName("exists")
    var exists: Boolean = false
        private set
}
