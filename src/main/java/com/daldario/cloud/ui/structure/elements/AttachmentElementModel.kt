package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.integration.messenger.attachment.DownloadableFile

/**
 * A model of an element that carries attachments.
 */
interface AttachmentElementModel : ElementModel {
    val attachments: List<DownloadableFile>
}
