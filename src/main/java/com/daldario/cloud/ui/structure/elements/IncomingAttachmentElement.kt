/*
 * Turns an incoming attachment statement into an incoming chat element whose type is chosen from
 * the file type of its first attachment.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.core.IncomingAttachmentStatement
import com.daldario.cloud.integration.messenger.attachment.DownloadableFile
import com.daldario.cloud.integration.messenger.attachment.FileType

/**
 * The constructor casts the statement to IncomingAttachmentStatement, so passing any other
 * statement type throws ClassCastException while the element is being built.
 */
@Deprecated("Will be removed in future release")
class IncomingAttachmentElement(statement: ChatStatement) :
        IncomingChatElement(
                type = (statement as IncomingAttachmentStatement)
                        .attachments.getFirstAttachmentFileType(), statement = statement),
        AttachmentElementModel {

    companion object {
        /**
         * IMAGE and VIDEO each get their own element type, while AUDIO, PDF, DOCUMENT and OTHER
         * share the file type. An empty list falls back to IncomingElement. Only the first file
         * counts, so an image followed by PDFs still gives IncomingImageAttachmentElement.
         */
        fun List<DownloadableFile>.getFirstAttachmentFileType(): Int {
            if (isNotEmpty()) {
                return when (first().fileType) {
                    FileType.IMAGE -> IncomingImageAttachmentElement
                    FileType.AUDIO -> IncomingFileAttachmentElement
                    FileType.VIDEO -> IncomingVideoAttachmentElement
                    FileType.PDF, FileType.DOCUMENT, FileType.OTHER -> IncomingFileAttachmentElement
                }
            }
            return IncomingElement
        }
    }

    override val elemType: Int
        get() = elementType()
    /**
     * Casts the statement again on every read and returns its current list.
     */
    override val attachments: List<DownloadableFile>
        get() = (this.chatStatement as IncomingAttachmentStatement).attachments
}
