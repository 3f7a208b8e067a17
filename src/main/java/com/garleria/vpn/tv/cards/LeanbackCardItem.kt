/*
 * Immutable card data: title and content text, plus Int values for the image and badge icon.
 */
package com.garleria.vpn.tv.cards

data class LeanbackCardItem constructor(val title: String, val content: String, val image: Int, val badgeIcon: Int)
