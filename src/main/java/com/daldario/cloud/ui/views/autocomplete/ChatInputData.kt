/*
 * Mutable settings passed to the chat input component's update: feature flags, accessibility
 * descriptions for the buttons, a send callback, file-preview LiveData, a locale and idle hints.
 * toString lists the fields through stringFields.
 */
package com.daldario.cloud.ui.views.autocomplete

import androidx.lifecycle.LiveData

import com.daldario.cloud.core.utils.stringFields
import com.daldario.cloud.integration.messenger.attachment.UploadableFile
import com.daldario.cloud.ui.structure.providers.AutocompleteProvider

import java.util.Locale

@Deprecated("Will be removed in a future release")
internal class ChatInputData {
    var autocompleteEnabled: Boolean = false
    var sendButtonContentDescription: String? = null
    var attachButtonContentDescription: String? = null
    var attachMediaButtonContentDescription: String? = null
    var autocompleteProvider: AutocompleteProvider? = null
    var typingMonitoringEnabled: Boolean = false
    var uploadMediaEnabled: Boolean = false
    var uploadFileEnabled: Boolean = false
    var onSend: ((CharSequence) -> Unit)? = null
    var filePreviewCardData: LiveData<UploadableFile>? = null
    var activeComponentLanguage: Locale? = null
    /**
     * This is the only flag that starts as true; every other Boolean here defaults to false.
     */
    var inputEnabled: Boolean = true

    internal class ChatInputHints {
        var idleHint: String? = null
    }

    var inputHints = ChatInputHints()

    override fun toString(): String = stringFields()
}
