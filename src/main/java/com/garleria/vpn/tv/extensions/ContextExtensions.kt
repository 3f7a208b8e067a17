/*
 * Context shorthands for reading colour, drawable and dimension resources by id.
 * getDimensionPixelSizeRes rounds to whole pixels, while getDimensionRes returns the raw float.
 */
package com.garleria.vpn.tv.extensions

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

fun Context.getColorRes(id:Int) : Int = ContextCompat.getColor(this, id)
fun Context.getDrawableRes(id: Int) : Drawable? = ContextCompat.getDrawable(this, id)
fun Context.getDimensionPixelSizeRes(id: Int): Int = resources.getDimensionPixelSize(id)
fun Context.getDimensionRes(id: Int): Float = resources.getDimension(id)
