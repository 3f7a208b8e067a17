/*
 * Mutable purchase record whose defaults are an empty token, time zero and not uploaded.
 */
package com.garleria.vpn.billing.domain

class Purchase(
    var token: String = "",
    var metaData: String = "",
    var date: Long = 0,
    var source: String = "",
    var uploaded: Boolean = false
)
