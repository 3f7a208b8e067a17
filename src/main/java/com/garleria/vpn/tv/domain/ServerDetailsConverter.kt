/*
 * Maps a ServerDetails response to a ServerDetailsItem that keeps only its id, title and icon.
 */
package com.garleria.vpn.tv.domain

import com.garleria.vpn.api.beans.ServerDetails

class ServerDetailsConverter {
    fun fromServerDetails(response: ServerDetails): ServerDetailsItem =
            with(response) { ServerDetailsItem(id, title, icon) }
}
