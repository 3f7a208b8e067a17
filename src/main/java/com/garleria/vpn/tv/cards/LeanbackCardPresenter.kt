/*
 * Renders ServerDetails items as focusable BadgedCardView cards in a Leanback row.
 * onCreateViewHolder reads colours and a default drawable from the parent's context, then builds a
 * themed card whose main image is sized from the card_width and card_height dimensions.
 * onBindViewHolder casts the item to ServerDetails and hands it to the inner ViewHolder, which
 * starts a Glide load into an ImageCardViewTarget and fills the title, location badges and
 * availability flag. onUnbindViewHolder clears that Glide request and resets the card, so a
 * recycled view shows nothing from its earlier item.
 */
package com.garleria.vpn.tv.cards

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.webkit.URLUtil

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.Target
import com.garleria.vpn.Core
import com.garleria.vpn.R
import com.garleria.vpn.api.beans.ServerDetails
import com.garleria.vpn.tv.extensions.getDimensionPixelSizeRes

import kotlin.properties.Delegates

import timber.log.Timber

class LeanbackCardPresenter : Presenter() {

    private var mDefaultCardImage: Drawable? = null
    private var sSelectedBackgroundColor by Delegates.notNull<Int>()
    private var sDefaultBackgroundColor by Delegates.notNull<Int>()

    /**
     * Wraps the parent context in ImageCardTheme and makes the card focusable so a remote can
     * select it, with the main image fixed to the card dimensions.
     */
    private fun createView(viewGroup: ViewGroup): BadgedCardView {
        return with(viewGroup.context) {
            val cardView = BadgedCardView(ContextThemeWrapper(this, R.style.ImageCardTheme))
            with(cardView) {
                isFocusable = true
                isFocusableInTouchMode = true
                setMainImageDimensions(getDimensionPixelSizeRes(R.dimen.card_width), getDimensionPixelSizeRes(R.dimen.card_height))
            }
            cardView
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup): Presenter.ViewHolder {
        // These are reloaded on every view-holder creation; the notNull delegates throw if they
        // are read before the first call.
        sDefaultBackgroundColor = ContextCompat.getColor(viewGroup.context, R.color.default_background)
        sSelectedBackgroundColor = ContextCompat.getColor(viewGroup.context, R.color.selected_background)
        mDefaultCardImage = ContextCompat.getDrawable(viewGroup.context, R.drawable.movie)
        return ViewHolder(createView(viewGroup))
    }

    /**
     * Throws if item is null or not a ServerDetails.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        (viewHolder as ViewHolder).bind(item as ServerDetails)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        (viewHolder as ViewHolder)
                .unbind()
    }

    /**
     * Keeps the RequestManager from its last bind so unbind can clear the load aimed at the same
     * imageTarget.
     */
    private inner class ViewHolder(view: BadgedCardView) : Presenter.ViewHolder(view) {

        private var requestManager: RequestManager? = null
        private val imageTarget = ImageCardViewTarget(view)

        fun bind(item: ServerDetails) {
            val view = (view as BadgedCardView)
            // A "settings" or "support" icon gets a padding of one fifth of the card width on each
            // side; with card_width 300px that is 60px, and every other icon gets none.
            val isMedia = item.icon.equals("settings") || item.icon.equals("support")
            val padding: Int = if (isMedia) view.context.getDimensionPixelSizeRes(R.dimen.card_width) / 5 else 0
            view.mainImageView!!.setPadding(padding, padding, padding, padding)
            view.mainImageView!!.requestLayout()
            val badgeImages = ArrayList<Drawable>()
            // A geo such as "us_1/de" splits on "/" into "us_1" and "de"; each part is cut at its
            // first underscore, giving "us" and "de", so one badge is added per part.
            if (item.geo != null && item.geo.length > 0) {
                val geos = item.geo.split("/")
                for (part in geos) {
                    var code = part
                    if (code.contains("_")) code = code.substring(0, code.indexOf("_"))
                    badgeImages.add(Core.getLocationDrawable(view.context, code))
                }
            }
            try {
                // A valid URL goes to Glide unchanged; any other icon is replaced by the model
                // that Core.getLocationImage returns for this item.
                val model: Any = if (URLUtil.isValidUrl(item.icon)) item.icon
                else Core.getLocationImage(view.context, item)
                requestManager = Glide.with(this.view)
                // An unpadded card loads at the original size, while a padded card asks for the
                // card size minus padding on both sides. At 300px wide with 60px padding, that is
                // 180px.
                if (padding == 0) {
                    requestManager!!
                            .load(model)
                            .error(R.color.colorbtnOn)
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(imageTarget)
                } else {
                    requestManager!!
                            .load(model)
                            .error(R.color.colorbtnOn)
                            .override(
                                    view.context.getDimensionPixelSizeRes(R.dimen.card_width) - 2 * padding,
                                    view.context.getDimensionPixelSizeRes(R.dimen.card_height) - 2 * padding
                            )
                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .into(imageTarget)
                }
                // These run only if the image setup did not throw; on an exception the title,
                // badges and availability are skipped and the error is only logged.
                view.setTitleText(item.title)
                view.setContentText("")
                view.badgeImagesList = badgeImages
                // The card is available unless type is "3" and isActive is false.
                view.available = item.type!="3" || item.isActive
            } catch (e: Exception) {
                Timber.e(e)
            }
        }

        fun unbind() {
            val view = (this.view as BadgedCardView)
            // Clearing the pending load stops a late result from landing on the recycled card.
            requestManager?.clear(imageTarget)
            view.setMainImage(null)
            view.setTitleText("")
            view.contentDescription = ""
            view.badgeImagesList?.clear()
        }
    }

}
