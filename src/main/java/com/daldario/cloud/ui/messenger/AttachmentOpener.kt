package com.daldario.cloud.ui.messenger

import android.content.Intent
import android.net.Uri

/**
 * The `AttachmentOpener` interface has been deprecated and will be removed in a future release.
 * This interface defines an abstraction for opening files.
 */
@Deprecated("Will be removed in a future release")
interface AttachmentOpener {

    /**
     * Open a file with the specified URI and MIME type.
     *
     * @param uri The URI of the file to open.
     * @param mimeType The MIME type of the file.
     * @return An [Intent] that was used to open the file. If no suitable handling
     * action could be found, returns null.
     */
    fun openFile(uri: Uri, mimeType: String?): Intent?
}
