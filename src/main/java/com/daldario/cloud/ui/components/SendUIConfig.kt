/*
 * Send button appearance, with defaults loaded from app resources when built; each field can be
 * replaced afterwards.
 */
package com.daldario.cloud.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import java.util.Locale

@Deprecated("Will be removed in a future release")
class SendUIConfig(context: Context) {
    var sendImage: Drawable? = ContextCompat.getDrawable(
            context, R.drawable.send_2_selector
    )
    /**
     * Only the text color comes from resources; the other style values are left to StyleConfig's
     * defaults.
     */
    var textStyle: StyleConfig? = StyleConfig(color = ContextCompat.getColor(context, R.color.send_text))
    var sendText: String? = context.getString(R.string.send)
    var sendContentDescription: String? = context.getString(R.string.send_cd)
    /**
     * The alternate hint defaults to the same send string as sendText.
     */
    var altHint: String? = context.getString(R.string.send)
    var activeConfigLanguage: Locale? = null
}
