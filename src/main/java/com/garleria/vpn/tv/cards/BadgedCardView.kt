package com.garleria.vpn.tv.cards

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garleria.vpn.R

/**
 * Card view with a main image and an optional info area below it, holding a title,
 * content text and a group of badge images. Which parts are shown is chosen by the
 * card type flags of the style.
 */
class BadgedCardView
/**
 * Constructor for BadgedCardView.
 *
 * @param context  The Context object used to inflate the card.
 * @param attrs    Attributes defined in XML.
 * @param defStyle Default style attribute for the card.
 */
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = R.attr.imageCardViewStyle) : BaseCardView(context, attrs, defStyle) {

    private var mAttachedToWindow = false
    private var mTitleView: TextView? = null
    private var mContentView: TextView? = null
    private var mInfoArea: ViewGroup? = null
    private var mBadgeImages: ViewGroup? = null
    var mainImageView: ImageView? = null
        private set
    var mFadeInAnimator: ObjectAnimator? = null
    private var badgeList = ArrayList<Drawable>()

    // Replaces the list reference and rebuilds the badge views. The group starts GONE, so badges
    // appear only after the first assignment here. Cards without an icon flag only store the list.
    var badgeImagesList: ArrayList<Drawable>
        get() = badgeList
        set(value) {
            badgeList = value
            if (mBadgeImages != null) {
                updateBadgeImages(badgeList)
                mBadgeImages!!.visibility = View.VISIBLE
            }
        }


    /**
     * Returns the info area background drawable.
     *
     * Null if no background has been set.
     *
     * @return The info area background drawable.
     */
    var infoAreaBackground: Drawable?
        get() = mInfoArea?.background
        set(drawable) {
            if (mInfoArea != null) {
                mInfoArea!!.background = drawable
            }
        }

    // Needs mainImageView and mInfoArea to be non-null, which the layout gives even on image-only
    // cards. A running fade is cancelled, and the new animator targets the same alpha, so a later
    // fadeIn ends at 1.0 or 0.2 to match this state.
    var available: Boolean = true
        set(value) {
            field = value
            mFadeInAnimator?.cancel()
            if (value) {
                mainImageView!!.alpha = 1.0f
                mInfoArea!!.alpha = 1.0f
                mFadeInAnimator = ObjectAnimator.ofFloat(mainImageView, ALPHA, 1.0f)
            } else {
                mainImageView!!.alpha = 0.2f
                mInfoArea!!.alpha = 0.2f
                mFadeInAnimator = ObjectAnimator.ofFloat(mainImageView, ALPHA, 0.2f)
            }
            mFadeInAnimator!!.duration = mainImageView!!.resources
                .getInteger(R.integer.config_shortAnimTime).toLong()
        }

    /**
     * If true, the card will layout the mainImageView such that full image is displayed.
     *
     * @param adjustViewBounds true for the card to adjust its mainImageView to fit entire image to
     * avoid cropping, false otherwise.
     * @attr ref android.R.styleable#ImageView_adjustViewBounds
     */
    fun setMainImageAdjustViewBounds(adjustViewBounds: Boolean) {
        if (mainImageView != null) {
            mainImageView!!.adjustViewBounds = adjustViewBounds
        }
    }

    /**
     * @param scaleType The ScaleType used for the main image
     * @see ImageView.getScaleType
     */
    fun setMainImageScaleType(scaleType: ImageView.ScaleType?) {
        if (mainImageView != null) {
            mainImageView!!.scaleType = scaleType
        }
    }

    /**
     * Sets the drawable of the main image. Nothing happens if there is no main image view.
     * A null drawable hides the main image.
     *
     * @param drawable The drawable to show.
     * @param fade     If true, fades the new image in.
     */
    @JvmOverloads
    fun setMainImage(drawable: Drawable?, fade: Boolean = true) {
        if (mainImageView == null) {
            return
        }

        mainImageView!!.setImageDrawable(drawable)
        // Cancel before hiding so a running fade does not keep animating an image that is no
        // longer shown.
        if (drawable == null) {
            mFadeInAnimator!!.cancel()
            mainImageView!!.visibility = View.INVISIBLE
        } else {
            mainImageView!!.visibility = View.VISIBLE

            if (fade) {
                fadeIn()
            } else {
                mFadeInAnimator!!.cancel()
                mainImageView!!.alpha = if (available) 1.0f else 0.2f
            }
        }
    }

    /**
     * Sets the width and height of the main image.
     * @param width The desired width for the main image view.
     * @param height The desired height for the main image view.
     */
    fun setMainImageDimensions(width: Int, height: Int) {
        // Reassigning the layout params requests a new layout with the new size.
        val lp = mainImageView!!.layoutParams
        lp.width = width
        lp.height = height
        mainImageView!!.layoutParams = lp
    }

    /**
     * Returns the main image drawable.
     * @return Drawable of the main image.
     */
    val mainImage: Drawable?
        get() = if (mainImageView == null) {
            null
        } else mainImageView!!.drawable

    /**
     * Sets the color of the background of the Info area.
     * @param color A color value for the background.
     */
    fun setInfoAreaBackgroundColor(color: Int) {
        if (mInfoArea != null) {
            mInfoArea!!.setBackgroundColor(color)
        }
    }


    /**
     * Returns the text of the main title.
     * @return The text of the main title.
     */
    val titleText: CharSequence?
        get() = if (mTitleView == null) {
            null
        } else mTitleView!!.text

    /**
     * Sets the text of the title view.
     * @param text The text to display in the title view.
     */
    fun setTitleText(text: CharSequence?) {
        if (mTitleView != null) {
            mTitleView!!.text = text
        }
    }

    /**
     * Returns the text of the main content.
     * @return The text of the main content.
     */
    val contentText: CharSequence?
        get() = if (mContentView == null) {
            null
        } else mContentView!!.text

    /**
     * Sets the text of the content view.
     * @param text The text to display in the content view.
     */
    fun setContentText(text: CharSequence?) {
        if (mContentView != null) {
            mContentView!!.text = text
        }
    }


    // Kotlin runs property initialisers and init blocks in source order. Keeping this after the
    // fields above stops their null initialisers from overwriting the views found here.
    init {
        buildBadgedCardView(attrs, defStyle, R.style.Widget_Leanback_ImageCardView)
    }

    /**
     * Constructor for BadgedCardView.
     *
     * @param context    The Context object used to inflate the card.
     * @param themeResId The theme resource id to override default attributes, the id will be set
     * into a ContextThemeWrapper.
     */
    @Deprecated("""Calling this constructor inefficiently creates one ContextThemeWrapper per card,
      you should share it in card Presenter: wrapper = new ContextThemeWrapper(context, themResId);
      return new ImageCardView(wrapper);""")
    // Passes no attrs, so the default style attribute and the wrapped theme decide the card type.
    constructor(context: Context, themeResId: Int) : this(ContextThemeWrapper(context, themeResId)) {
    }

    private fun buildBadgedCardView(attrs: AttributeSet?, defStyleAttr: Int, cardThemeResId: Int) {
        isFocusable = true
        isFocusableInTouchMode = true

        val inflater = LayoutInflater.from(context)

        inflater.inflate(R.layout.lb_badged_image_card_view, this)

        // This must be recycled on every return path: the image-only return and the end of the
        // method.
        val cardAttrs = context.obtainStyledAttributes(attrs, R.styleable.lbImageCardView, defStyleAttr, cardThemeResId)

        // Since layout has changed depending on different card layout attribute, try to load
        // correct one so that we will not waste rendering time.
        val cardType = cardAttrs.getInt(R.styleable.lbImageCardView_lbImageCardViewType, CARD_TYPE_FLAG_IMAGE_ONLY)
        // Zero means image only, and each set bit adds a part. For example, 5 is title plus right
        // icons and 9 is title plus left icons.
        val imageOnly = cardType == CARD_TYPE_FLAG_IMAGE_ONLY
        val hasTitle = cardType and CARD_TYPE_FLAG_TITLE == CARD_TYPE_FLAG_TITLE
        val hasContent = cardType and CARD_TYPE_FLAG_CONTENT == CARD_TYPE_FLAG_CONTENT
        val hasIconRight = cardType and CARD_TYPE_FLAG_ICON_RIGHT == CARD_TYPE_FLAG_ICON_RIGHT

        // Right wins when both icon bits are set: 12 gives a single group placed as right-side.
        val hasIconLeft = !hasIconRight && cardType and CARD_TYPE_FLAG_ICON_LEFT == CARD_TYPE_FLAG_ICON_LEFT

        mainImageView = findViewById<View>(R.id.main_image) as ImageView
        // INVISIBLE rather than GONE keeps the image's space in the layout until a drawable
        // arrives.
        if (mainImageView!!.drawable == null) {
            mainImageView!!.visibility = View.INVISIBLE
        }

        // Default fade up to full alpha, using the platform short animation time.
        mFadeInAnimator = ObjectAnimator.ofFloat(mainImageView, ALPHA, 1.0f)
        mFadeInAnimator!!.duration = mainImageView!!.resources
                .getInteger(R.integer.config_shortAnimTime).toLong()

        // Found before the image-only return, so mInfoArea stays non-null even after it is removed
        // from the card.
        mInfoArea = findViewById<ViewGroup>(R.id.info_field)

        if (imageOnly) {
            // Remove info area if no title and content for Logo layout
            removeView(mInfoArea)
            cardAttrs.recycle()
            return
        }

        if (hasTitle) {
            // Inflating with mInfoArea as parent gives the child that parent's LayoutParams type.
            // The RelativeLayout casts below rely on this.
            mTitleView = inflater.inflate(R.layout.lb_image_card_view_themed_title, mInfoArea, false) as TextView
            mInfoArea!!.addView(mTitleView)
        }

        if (hasContent) {
            mContentView = inflater.inflate(R.layout.lb_image_card_view_themed_content, mInfoArea, false) as TextView
            mInfoArea!!.addView(mContentView)
        }

        if (hasIconRight || hasIconLeft) {
            mBadgeImages = inflater.inflate(R.layout.lb_badged_image_card_images_group, mInfoArea, false) as ViewGroup
            mInfoArea!!.addView(mBadgeImages)
        }

        // Place the title beside the badge group when there is no content below it
        if (hasTitle && !hasContent && mBadgeImages != null) {
            val params = mTitleView!!.layoutParams as RelativeLayout.LayoutParams
            // With left icons the title follows the badge group. Otherwise it ends before the
            // group.
            if (hasIconLeft) {
                params.addRule(RelativeLayout.END_OF, mBadgeImages!!.id)
            } else {
                params.addRule(RelativeLayout.START_OF, mBadgeImages!!.id)
            }
            mTitleView!!.layoutParams = params
        }
        if (hasContent) {
            val params = mContentView!!.layoutParams as RelativeLayout.LayoutParams
            // With no title the content takes the top row of the info area.
            if (!hasTitle) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            // The content's own start rules are dropped first so that END_OF alone places it after
            // the badge group.
            if (hasIconLeft) {
                params.removeRule(RelativeLayout.START_OF)
                params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                params.addRule(RelativeLayout.END_OF, mBadgeImages!!.id)
            }
            mContentView!!.layoutParams = params
        }

        if (mBadgeImages != null) {
            val params = mBadgeImages!!.layoutParams as RelativeLayout.LayoutParams
            // Badges line up with the bottom of the content row, or with the title row when there
            // is no content.
            if (hasContent) {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, mContentView!!.id)
            } else if (hasTitle) {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, mTitleView!!.id)
            }
            mBadgeImages!!.layoutParams = params
        }

        val background = cardAttrs.getDrawable(R.styleable.lbImageCardView_infoAreaBackground)
        // Only a background given in the style replaces the one from the layout.
        if (background != null) {
            infoAreaBackground = background
        }

        if (mBadgeImages != null) {
            // Stays hidden until badgeImagesList is set.
            mBadgeImages!!.visibility = View.GONE
        }

        cardAttrs.recycle()
    }

    // Rebuilds every badge view from scratch. An empty list leaves the group empty but still
    // visible.
    private fun updateBadgeImages(images: ArrayList<Drawable>) {
        if (mBadgeImages != null) {
            mBadgeImages!!.removeAllViews()
            val inflater = LayoutInflater.from(context)
            for (image in images) {
                // The left-badge layout is used for every badge, whichever side the group is on.
                val badge = inflater.inflate(R.layout.lb_badged_image_card_view_themed_badge_left, mInfoArea, false) as ImageView
                Glide
                        .with(badge)
                        .load(image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .into(badge)
                mBadgeImages!!.addView(badge)
            }
        }
    }

    private fun fadeIn() {
        // Alpha 0 also marks the fade as pending, which onAttachedToWindow checks.
        mainImageView!!.alpha = 0f
        // mFadeInAnimator is canceled in onDetachedFromWindow; when not attached,
        // the fade in is restarted once the view is attached again.
        if (mAttachedToWindow) {
            mFadeInAnimator!!.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mAttachedToWindow = true
        // mAlpha adjusted when detached, restart FadeIn Animation
        if (mainImageView!!.alpha == 0f) {
            fadeIn()
        }
    }

    override fun onDetachedFromWindow() {
        // The cancel leaves alpha where it stopped. If it is still 0, the next attach restarts the
        // fade.
        mAttachedToWindow = false
        mFadeInAnimator!!.cancel()
        super.onDetachedFromWindow()
    }

    // Prevent self from creating offscreen drawing buffer.
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    companion object {
        /**
         * Bit flags combined in the card type attribute. 0 on its own means image only.
         */
        const val CARD_TYPE_FLAG_IMAGE_ONLY = 0 //show image only (logo design)
        const val CARD_TYPE_FLAG_TITLE = 1
        const val CARD_TYPE_FLAG_CONTENT = 1 shl 1
        const val CARD_TYPE_FLAG_ICON_RIGHT = 1 shl 2
        const val CARD_TYPE_FLAG_ICON_LEFT = 1 shl 3
        private const val ALPHA = "alpha"
    }

}
