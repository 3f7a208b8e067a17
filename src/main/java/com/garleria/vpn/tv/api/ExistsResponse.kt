/*
 * Response body for the exists endpoint: MessageResponse plus a data object that may be null.
 */
package com.garleria.vpn.tv.api

import com.google.gson.annotations.SerializedName

class ExistsResponse : MessageResponse() {

    @SerializedName("data")
    var data: DataResponse? = null

}
