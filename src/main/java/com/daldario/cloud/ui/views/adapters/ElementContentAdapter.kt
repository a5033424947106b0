package com.daldario.cloud.ui.views.adapters

import android.graphics.drawable.Drawable
import android.text.method.MovementMethod
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle

/**
 * Every function here has an empty default body, so implementers override only what their view
 * supports; the three properties have no default and must be implemented.
 */
@Deprecated("Will be removed in a future release")
interface ElementContentAdapter : StatusbarAdapter {

    var adaptSelectableText: Boolean

    var textBackground: Drawable?

    var text: CharSequence?

    fun setMovementMethod(movement: MovementMethod) {}

    /**
     * Configures the text color of clickable links in the [TextView].
     */
    fun setLinkTextColor(color: Int) {}

    /**
     * Set margins for the content of a chat group that facilitates modification of the content.
     */
    fun setMargins(left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Set paddings for the content of a chat group that facilitates modification of the content.
     */
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {}

    /**
     * Set alignment for the text in [TextView]. Refer [TextView] for alignment options.
     * eg. TEXT_ALIGNMENT_TEXT_START, TEXT_ALIGNMENT_TEXT_END, TEXT_ALIGNMENT_CENTER etc...
     */
    fun setTextAlignment(alignment: Int) {}

    /**
     * Both arguments default to empty configs, so callers may pass either style alone.
     */
    fun setStyle(
        textStyle: StyleConfig = StyleConfig.empty(),
        timestampStyle: TimestampStyle = TimestampStyle.empty()
    ) {
    }

    /**
     * Takes the same empty-config defaults as setStyle.
     */
    fun setDefaultStyle(
        defaultTextStyle: StyleConfig = StyleConfig.empty(),
        defaultTimestampStyle: TimestampStyle = TimestampStyle.empty()
    ) {
    }
}
