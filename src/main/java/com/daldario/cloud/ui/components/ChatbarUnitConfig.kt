/*
 * Styling settings for one chat bar element: text style, drawable settings and an optional
 * gravity.
 */
package com.daldario.cloud.ui.components

import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.views.DrawableConfig

@Deprecated("Will be removed in a future release")
class ChatbarUnitConfig {
    var textStyle: StyleConfig? = null
    var drawableConfig: DrawableConfig = DrawableConfig()
    var gravity: Int? = null
}
