/*
 * Singleton callback that posts an upload_failed notification to the given chat delegate; a null
 * delegate means nothing happens.
 */
package com.daldario.cloud.ui.messenger

import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.ui.structure.handlers.ChatDelegate

internal object UploadFailedNotifier : (ChatDelegate?) -> Unit {
    override fun invoke(chatDelegate: ChatDelegate?) {
        chatDelegate?.notify(Notification("upload_failed"))
    }
}
