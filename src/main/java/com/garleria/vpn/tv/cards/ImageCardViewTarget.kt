/*
 * Glide target that passes every load outcome to BadgedCardView.setMainImage, using its default
 * fade. Failures and clears show the error or placeholder drawable, or hide the main image when
 * that drawable is null.
 */
package com.garleria.vpn.tv.cards

import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class ImageCardViewTarget(view: BadgedCardView) : CustomViewTarget<BadgedCardView, Drawable>(view) {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.setMainImage(errorDrawable)
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        view.setMainImage(placeholder)
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        view.setMainImage(resource)
    }
}
