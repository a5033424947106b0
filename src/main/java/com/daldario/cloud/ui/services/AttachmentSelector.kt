/*
 * Defines the one call made when a file attachment is requested with a given set of allowed types.
 */
package com.daldario.cloud.ui.services

import com.daldario.cloud.integration.messenger.FileAttachmentSettings

@Deprecated("Will be removed in a future release")
interface AttachmentSelector {

    fun handleAttachmentSelectionRequest(settings: FileAttachmentSettings)

}
