package com.daldario.cloud.ui.messenger

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/**
 * The `ExternalAppAttachmentOpener` class has been deprecated and will be removed in a future release.
 * This class implements the `AttachmentOpener` interface.
 *
 * @param context The context that will be used to open the file.
 */
@Deprecated("Will be removed in a future release")
class ExternalAppAttachmentOpener(
    private val context: Context
) : AttachmentOpener {

    private val TAG: String = "AttachmentOpener"

    /**
     * Open a file with the specified URI and MIME type.
     *
     * @param uri The URI of the file to open.
     * @param mimeType The MIME type of the file.
     * @return An [Intent] that was used to open the file. If no suitable handling
     * action could be found, returns null.
     */
    override fun openFile(uri: Uri, mimeType: String?): Intent? {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, mimeType)
        // Lets the app that receives the intent read the URI, which it may not be able to access
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(intent)
            intent
        } catch (notFound: ActivityNotFoundException) {
            // No activity matched the direct launch, so a chooser is tried next. Null means
            // neither one could open the file.
            try {
                val chooserIntent = Intent.createChooser(intent, null)
                context.startActivity(chooserIntent)
                chooserIntent
            } catch (chooserNotFound: ActivityNotFoundException) {
                Log.e(TAG, "No Activity found to open file")
                null
            }
        }
    }
}
