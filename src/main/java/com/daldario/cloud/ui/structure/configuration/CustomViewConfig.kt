/*
 * View customization holding a background drawable and a text style. The copy constructor, which
 * clone also uses, builds new drawable and style objects rather than sharing the source's.
 */
package com.daldario.cloud.ui.structure.configuration

import android.graphics.drawable.Drawable

import com.daldario.cloud.ui.views.adapters.BasicUIAdapter

@Deprecated(message = "Will be removed in future release")
open class CustomViewConfig : BasicUIAdapter, Cloneable {

    constructor() : super()

    constructor(customViewConfig: CustomViewConfig) : this() {
        // newDrawable builds a separate drawable from the constant state, and the color filter is
        // copied onto it explicitly.
        uiBackground = customViewConfig.uiBackground?.constantState?.newDrawable()?.apply {
            colorFilter = customViewConfig.uiBackground?.colorFilter
        }
        // A new StyleConfig is built, so edits to the copy do not change the source.
        styleConfig = customViewConfig.styleConfig?.let {
            StyleConfig(it.size, it.color, it.font)
        }
    }

    override var uiBackground: Drawable? = null

    var styleConfig: StyleConfig? = null

    /**
     * Always returns a plain CustomViewConfig, even when called on a subclass.
     */
    public override fun clone(): Any = CustomViewConfig(this)
}
