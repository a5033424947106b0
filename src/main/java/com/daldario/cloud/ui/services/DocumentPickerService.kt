/*
 * Opens the system document chooser for the given MIME types and forwards the chosen document's
 * URI as an attach-file event. The launcher is registered at construction, and pickDocument only
 * launches it. The result callback drops a null URI, which OpenDocument delivers when the user
 * cancels.
 */
package com.daldario.cloud.ui.services

import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.EventListener

@Deprecated("Will be removed in a future release")
internal class DocumentPickerService(
    fragment: Fragment,
    eventListenerProvider: () -> EventListener?
) : AbstractAttachService(fragment, eventListenerProvider), DocumentPicker {

    private var documentPicker: ActivityResultLauncher<Array<String>>

    init {
        documentPicker = fragment.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                fireAttachFileEvent(uri)
            }
        }
    }

    override fun pickDocument(fileTypes: Array<String>) {
        // An empty type list returns without opening the chooser.
        if (fileTypes.isEmpty()) return
        documentPicker.launch(fileTypes)
    }
}
