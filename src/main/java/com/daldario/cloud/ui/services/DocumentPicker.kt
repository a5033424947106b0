/*
 * Declares opening a document chooser limited to the given MIME types.
 */
package com.daldario.cloud.ui.services

@Deprecated("Will be removed in a future release")
interface DocumentPicker {
    fun pickDocument(fileTypes: Array<String>)
}
