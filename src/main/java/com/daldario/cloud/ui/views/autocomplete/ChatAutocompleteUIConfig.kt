/*
 * Extends the autocomplete config with media and file upload icons and a flag for showing each.
 * The icons are either loaded from resources or copied from another config.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.daldario.cloud.ui.R

@Deprecated(message = "Will be removed in a future release")
open class ChatAutocompleteUIConfig : AutocompleteViewUIConfig {
    var showFileUploadIcon: Boolean = true
    var showMediaUploadIcon: Boolean = true
    val mediaUploadIcon: Drawable?
    val fileUploadIcon: Drawable?

    constructor(context: Context) : super(context) {
        // ContextCompat.getDrawable can return null, so both icons are nullable.
        mediaUploadIcon =
            ContextCompat.getDrawable(context, R.drawable.file_attachment_icon_image)
        fileUploadIcon =
            ContextCompat.getDrawable(context, R.drawable.attach_2)
    }

    /**
     * Copies both flags and shares the icon objects with the source config.
     */
    constructor(uiConfig: ChatAutocompleteUIConfig) : super(uiConfig) {
        fileUploadIcon = uiConfig.fileUploadIcon
        mediaUploadIcon = uiConfig.mediaUploadIcon
        showMediaUploadIcon = uiConfig.showMediaUploadIcon
        showFileUploadIcon = uiConfig.showFileUploadIcon
    }
}
