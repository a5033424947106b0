package com.daldario.cloud.ui.utils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.daldario.cloud.core.utils.getColorResource

/**
 * Changes color of passed [Drawable] in receiver.
 *
 * @param context [Context]
 * @param colorResource [Int] - color resource id
 *
 * @return [Drawable] with changed color (no change if resource id is invalid)
 */
@Deprecated("Will be removed in a future release")
internal fun Drawable.applyTint(context: Context, @ColorRes colorResource: Int) = applyTint(context.getColorResource(colorResource))

/**
 * Changes color of passed [Drawable] in receiver.
 *
 * @param color [Int] - color of the tint
 *
 * @return [Drawable] with changed color
 */
@Deprecated(message = "Will be removed in a future release")
internal fun Drawable.applyTint(@ColorInt color: Int?) = apply {
    // A null color removes any existing filter; SRC_IN paints the tint color over the drawable
    // while keeping its own alpha shape.
    colorFilter = color?.let {PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)}
}
