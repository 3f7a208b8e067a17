/*
 * A Retrofit GET on versions that sends name and num as headers rather than query parameters and
 * emits a MessageResponse.
 */
package com.garleria.vpn.updates.api

import com.garleria.vpn.tv.api.MessageResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Header

interface UpdatesApi {
    @GET("versions")
    fun versions(@Header("name") name: String,
                 @Header("num") num: Int): Observable<MessageResponse>
}
