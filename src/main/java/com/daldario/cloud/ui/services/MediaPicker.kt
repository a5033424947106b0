/*
 * Declares picking existing media filtered by separate image and video MIME lists.
 */
package com.daldario.cloud.ui.services

@Deprecated("Will be removed in a future release")
interface MediaPicker {
    fun pickMedia(imageTypes: Array<String>, videoTypes: Array<String>)
}
