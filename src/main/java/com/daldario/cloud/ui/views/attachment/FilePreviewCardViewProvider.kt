/*
 * A chat component bound to an UploadableFile that also accepts a callback to run when the preview
 * card is dismissed.
 */
package com.daldario.cloud.ui.views.attachment

import com.daldario.cloud.integration.messenger.attachment.UploadableFile
import com.daldario.cloud.ui.components.ChatComponent

@Deprecated(message = "Will be removed in a future release")
interface FilePreviewCardViewProvider : ChatComponent<UploadableFile> {
    fun setOnDismissAction(action: () -> Unit)
}
