/*
 * Asks ApiClient for a client on every call, creates UpdatesApi from it, and requests versions
 * with a fixed name and number as headers.
 */
package com.garleria.vpn.updates.repository

import com.garleria.vpn.api.ApiClient
import com.garleria.vpn.tv.api.MessageResponse
import com.garleria.vpn.updates.api.UpdatesApi

import io.reactivex.Observable

class UpdatesRepository {

    fun versions(): Observable<MessageResponse> {
        return ApiClient.getClient("https://api.updates.example/").create(UpdatesApi::class.java).versions("com.garleria.vpn", 110)
    }

}
