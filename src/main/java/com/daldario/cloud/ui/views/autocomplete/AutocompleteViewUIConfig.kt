/*
 * Holds the autocomplete view's three dropdown backgrounds plus four-entry padding and margin. A
 * config is built either from resources with defaults or by copying another config.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.daldario.cloud.core.utils.px
import com.daldario.cloud.ui.R

@Deprecated(message = "Will be removed in a future release")
open class AutocompleteViewUIConfig : CustomedAutocompleteUIConfig {
    constructor(context: Context) : super(context) {
        // The !! makes construction fail at once if a drawable resource cannot be loaded.
        belowPopupBackground = ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_bottom)!!
        abovePopupBackground = ContextCompat.getDrawable(context, R.drawable.autocomplete_rounded_top)!!
        noPopupBackground = ContextCompat.getDrawable(context, R.drawable.user_input_background)!!
        padding = intArrayOf(0, 0, 8.px, 0)
        margin = intArrayOf(5.px, 0, 5.px, 0)
    }

    /**
     * The copy shares the same Drawable objects. Padding and margin go through their setters and
     * so receive new arrays.
     */
    constructor(uiConfig: AutocompleteViewUIConfig) : super(uiConfig) {
        belowPopupBackground = uiConfig.belowPopupBackground
        abovePopupBackground = uiConfig.abovePopupBackground
        noPopupBackground = uiConfig.noPopupBackground
        padding = uiConfig.padding
        margin = uiConfig.margin
    }

    var belowPopupBackground: Drawable
    var abovePopupBackground: Drawable
    var noPopupBackground: Drawable
    /**
     * Contains list of 4 integers - left, top, right, bottom
     */
    var padding: IntArray = intArrayOf()
        set(value) {
            var padding = value.sliceArray(0..3)
            padding.fill(0, value.size - 1, 3)
            field = padding
        }
    var margin: IntArray = intArrayOf()
        set(value) {
            var margin = value.sliceArray(0..3)
            margin.fill(0, value.size - 1, 3)
            field = margin
        }
}
