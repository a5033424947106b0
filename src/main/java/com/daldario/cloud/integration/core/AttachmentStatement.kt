package com.daldario.cloud.integration.core

import com.daldario.cloud.integration.messenger.attachment.DownloadableFile

/**
 * A statement that carries attachments.
 */
interface AttachmentStatement {
    val attachments: List<DownloadableFile>
}
